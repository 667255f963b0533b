/*
 * Holds messages whose send failed and retries them in the background. processException stores
 * each failed message in a shared map keyed by message id, with its topic set as the destination.
 * A single scheduler thread, started when the class loads, walks that map one second after each
 * previous pass ends and resends through a new MfProducerClient. Messages that are sent are
 * removed, and the first failure ends the pass, leaving that entry and all later ones for the next
 * run.
 */
package com.ai.aif.msgframe.exception;

import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProducerExceptionHandle implements IExceptionPersitence {

    private static final Logger log = LoggerFactory.getLogger(ProducerExceptionHandle.class);

    private static ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1, new ThreadFactoryImpl("RESEND_EXCEPTION_MSG_"));

    /**
     * Keyed by message id, so a message that fails again before its resend replaces its earlier
     * entry. The concurrent map lets the retry thread iterate while new failures are added.
     */
    private static final Map<String,MsgFMessage> TMP_SAVE_MAP = new ConcurrentHashMap<>();

    static {
            /*
       重发线程任务，间隔每秒尝试发送
     */
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Iterator<Map.Entry<String, MsgFMessage>> iterator = TMP_SAVE_MAP.entrySet().iterator();
                MfProducerClient producerClient = null;
                while (iterator.hasNext()) {
                    MsgFMessage resendMessage = iterator.next().getValue();
                    // The client is built lazily, so a pass over an empty map creates none.
                    if(producerClient==null) {
                        producerClient = new MfProducerClient();
                    }
                    log.error("重发消息"+resendMessage.toString());
                    try {
                        resendMessage.getHeaderMap().put("SKIP_RATELIMITER","true");
                        producerClient.send(resendMessage.getDestination(), resendMessage);
                        log.error("消息重发成功"+resendMessage.toString());
                        iterator.remove();
                    } catch (Exception e) {
                        //失败跳出，本次线程退出
                        log.error("消息重发异常", e);
                        break;
                    }
                }
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }
    @Override
    public void processException(MsgFMessage message, String centerName, String topic, Throwable ex) throws Exception {
        log.error("发送端发生错误,错误消息："+"message="+message+",centerName="+centerName+",topic="+topic,ex);
        // The retry task sends to getDestination, so the topic must be stored on the message here.
        message.setDestination(topic);
        TMP_SAVE_MAP.put(message.getMsgId(),message);
    }
}
