/*
 * Reloads custom destination routing rules whenever destination_rule.xml is updated; class loading
 * first runs the shared environment initialisation, and reload applies the new rules only while
 * the consumed flag is false.
 */
package com.ai.aif.msgframe.amber.callback.producer;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.msgframe.common.route.impl.CustomDestinationRule;
import com.ai.aif.msgframe.common.util.AmberUtil;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AmberUpdate(value = "destination_rule.xml")
public class DestinationRuleCallBack implements IAmbUpListener {
    private static final Logger logger = LoggerFactory.getLogger(DestinationRuleCallBack.class);
    /**
     * 静态构造器初始化
     */
    static {
        try {
            // Only the caller that flips the shared flag from false to true initialises, so this
            // runs once.
            if (AmberUtil.getInitialized().compareAndSet(false, true)) {
                logger.info("开始初始化msgframe amber配置。。。");
                AmberUtil.initEnvironmentConfig();
                logger.info("初始化msgframe amber配置成功");
            }
        } catch (Exception e) {
            // Logged, not rethrown, so class loading still succeeds.
            logger.error("初始化msgframe amber配置错误，错误原因",e);
        }
    }

    @Override
    public void reload(InputStream inputStream) {
        try {
            // Leaves the flag unchanged; true only when it is currently false.
            if (AmberUtil.getIsconsumed().compareAndSet(false, false)) {
                CustomDestinationRule.reloadRule(inputStream);
            }
        } catch (Exception e) {
            logger.error("destination_rule.xml动态更新失败",e);
        }
    }
}
