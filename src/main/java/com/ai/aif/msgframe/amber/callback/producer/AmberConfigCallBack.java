/*
 * Reloads framework configuration when the annotated config path changes, handing the new stream
 * to the shared ContainerModel singleton.
 */
package com.ai.aif.msgframe.amber.callback.producer;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.util.AmberUtil;

import java.io.InputStream;

@AmberUpdate(value = "{msgframe.config.path}")
public class AmberConfigCallBack implements IAmbUpListener {
    @Override
    public void reload(InputStream inputStream) {
        // compareAndSet(false, false) succeeds only while the flag is false and never changes it,
        // so it acts as a plain check.
        if (AmberUtil.getIsconsumed().compareAndSet(false, false)) {
            ContainerModel.getInstance().updateConfig(inputStream);
        }
    }
}
