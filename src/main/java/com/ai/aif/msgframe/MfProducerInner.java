/*
 * Sends framework messages through routed producers and wraps the raw sends with retries and a
 * failure hook. Plain and one-way sends pick a producer at random, and ordered sends pick one by
 * consistent hashing on the group code. syncSend routes a reply consumer, stamps reply headers,
 * sends, then blocks for the answer. When retries run out, handleFailedMessages hands the message
 * to a configured persistence class before the first exception is rethrown. Retry delay and count
 * come from the producer configuration when it exists, otherwise 1000 ms and one retry.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;
import com.ai.aif.msgframe.common.route.impl.ConsistentHashStrategy;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.ai.aif.msgframe.common.util.StringUtils;

import java.io.IOException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 消息生产者功能类
 */
public final class MfProducerInner {

	private static final Logger logger = LoggerFactory.getLogger( MfProducerInner.class );
	protected static final ContainerModel CONTAINER = ContainerModel.getInstance();
	private static final  ILoadBalanceStrategy RANDOM_STRATEGY = new RandomStrategy();
	/**
	 * Created on first use by sendOrderMsgInner or syncSend and kept per instance, unlike the
	 * shared random strategy.
	 */
	private ConsistentHashStrategy CONSISTENT_HASH_STRATEGY ;


	public MfProducerInner(){
		
	}


	/**
	 * Every exception is retried. With the defaults, a failure waits 1000 ms and tries once more,
	 * two attempts in all; with resendTimes 3 there are up to four attempts. The first retry that
	 * succeeds returns. After the last failure the message goes to handleFailedMessages and the
	 * first exception is thrown.
	 */
	public void send(String subject, final MsgFMessage message,CompletionListener completionListener) throws Exception {

		try{
			message.setHeaderAttribute("topic", subject);//将消息头中的主题改为当前生产者指定的主题
			sendInner(subject, message,completionListener);
		}catch(Exception e){
			logger.error("发送消息时异常!topic="+subject+",msgid="+message.getMsgId(), e);
			boolean needRetry = true;// TODO 考虑异常信息判断是否重发 是否配置
			if(needRetry){
				int resenddelay = 1000;//重发间隔时长
				int resendTimes = 1;//重发次数
				if(null != CONTAINER.getCfg().getProducerCfg()){
					resenddelay = CONTAINER.getCfg().getProducerCfg().getResenddelay();
					resendTimes = CONTAINER.getCfg().getProducerCfg().getResendTimes();
				}
				for(int flag = 1 ; flag <= resendTimes ; flag++){
					try {
						logger.error("消息中间件发送消息异常,稍后"+resenddelay+"毫秒尝试第"+flag+"重发,消息主题："+subject+" 消息信息:"+message, e);
						Thread.sleep(resenddelay);
						//此处是重发
						sendInner(subject, message,completionListener);
						logger.info("消息中间件发送消息异常,第"+flag+"重发,重发已经成功,消息主题："+subject+" 消息信息:"+message);
						return;
					} catch (Exception innere) {
						logger.error("消息重发时异常!topic="+subject+",msgid="+message.getMsgId(), e);
						
					}
				}
				handleFailedMessages(subject, message,e);
				throw e;
			}else{
				handleFailedMessages(subject, message,e);
				throw e;
			}
		}
	}
	
	/**
	 * Has no retry: a failure goes straight to handleFailedMessages and is rethrown, and no
	 * completion listener is passed.
	 */
	public void sendOneway(String subject, final MsgFMessage message) throws Exception {

		try{
			message.setHeaderAttribute("topic", subject);//将消息头中的主题改为当前生产者指定的主题
			sendInner(subject, message,null);
		}catch(Exception e){
			handleFailedMessages(subject, message,e);
			throw e;
		}
	}

	public void sendOrderMsg(String subject, final MsgFMessage message , String groupCode) throws Exception{
		try {
			message.setHeaderAttribute("topic", subject);//将消息头中的主题改为当前生产者指定的主题
			sendOrderMsgInner(subject, message, groupCode);
		} catch (Exception e) {
			int resenddelay = 1000;//重发间隔时长
			int resendTimes = 1;//重发次数
			if(null != CONTAINER.getCfg().getProducerCfg()){
				resenddelay = CONTAINER.getCfg().getProducerCfg().getResenddelay();
				resendTimes = CONTAINER.getCfg().getProducerCfg().getResendTimes();
			}
			//异常处理，判断是网络类异常，进行重发机制
			if(!(e instanceof IOException)){
				handleFailedMessages(subject, message, e);
				throw e;
			}else{
				int flag;
				for(flag = 1 ; flag <= resendTimes ; flag++){
					try {
						logger.error("消息中间件发送消息异常,稍后"+resenddelay+"毫秒尝试第"+flag+"重发,消息主题："+subject+" 消息信息:"+message, e);
						Thread.sleep(resenddelay);
						//此处是重发
						sendOrderMsgInner(subject, message,groupCode);
						logger.info("消息中间件发送消息异常,第"+flag+"重发,重发已经成功,消息主题："+subject+" 消息信息:"+message);
						return;
					} catch (Exception innere) {
						// A non-IO error during a retry ends the loop and is given to the failure
						// hook, but the caller receives the original exception. An IOException
						// just moves on to the next attempt.
						if(!(innere instanceof IOException)){
							logger.error("msgframe消息重发遇到内部错误，", innere);
							handleFailedMessages(subject, message, innere);
							throw e;
						}
					}
				}
				// After every retry has ended in IOException, flag is one past resendTimes.
				if(flag==resendTimes+1){
					handleFailedMessages(subject, message,e);
					throw e;
				}
			}					
		}

	}

	private void sendOrderMsgInner(String subject, final MsgFMessage message , String groupCode) throws Exception{
		// Checked before routing because the group code is the hash key; an empty code fails
		// without sending.
		if(StringUtils.isEmpty(groupCode)){
			throw new Exception("顺序消息的分组编码不能为空！");
		}
		message.setHeaderAttribute("topic", subject);//将消息头中的主题改为当前生产者指定的主题
		SubjectModel subjectModel = CONTAINER.findDestination(subject);
		if(CONSISTENT_HASH_STRATEGY == null){
			CONSISTENT_HASH_STRATEGY = new ConsistentHashStrategy();
		}
		ProducerModel producerModel =  CONSISTENT_HASH_STRATEGY.routeProducer(subjectModel, message,groupCode);
		if(logger.isDebugEnabled()){
			logger.debug("开始发送顺序消息，分组编码:"+groupCode+"  消息内容"+message+"--->" + producerModel.toString()  );
		}
		producerModel.getNormalProducer().sendOrderMsg(message , groupCode);
	}

	public Serializable syncSend(String subject , MsgFMessage message) throws Exception{
		SubjectModel subjectModel = CONTAINER.findDestination(subject);
		if(CONSISTENT_HASH_STRATEGY == null){
			CONSISTENT_HASH_STRATEGY = new ConsistentHashStrategy();
		}
		message.setHeaderAttribute("topic", subject);//将消息头中的主题改为当前生产者指定的主题
		// The message id is the hash key here, so the reply consumer is chosen per message.
		ConsumerModel consumerModel = CONSISTENT_HASH_STRATEGY.routeConsumer(subjectModel, message,message.getMsgId());
		// These headers carry the chosen consumer's subject, cluster, index and broker URL with
		// the request, and the filter tag is set to that consumer's tag.
		message.setHeaderAttribute("msg_isNeedReturn", "true");
		message.setHeaderAttribute("msg_subject_name" , consumerModel.getSubject());
		message.setHeaderAttribute("msg_cluster" , consumerModel.getClusterName());
		message.setFilterTag(consumerModel.getTag());
		message.setHeaderAttribute("msg_index" , String.valueOf(consumerModel.getIndex()));
		message.setHeaderAttribute("msg_broker_url", consumerModel.getUrl());
		// Goes through send, so the request gets the same retries and failure hook as a plain
		// send.
		send(subject , message,null);
		if(logger.isDebugEnabled() ){
			logger.debug("开始监听回调消息，消息路由信息--->" + consumerModel.toString()  );
		}
		// Waits on the routed consumer for a reply with this message id, up to the configured
		// reply timeout.
		return consumerModel.receive(message.getMsgId() , CONTAINER.getCfg().getProducerCfg().getReplyTimeOut());
	}

	private void handleFailedMessages(String subject,MsgFMessage message,Exception e){
		try{
			// If no producer exception class is configured, nothing is persisted.
			String className = CONTAINER.getCfg().getPersistence().getExceptionPersistence().getProducerExceptionClass();
			if(StringUtils.isEmpty(className)){
				return;
			}
			logger.error("开始调用错误处理接口，消息对象 "+message+" 接口名称"+className,e);
			IExceptionPersitence exceptionPersitence = (IExceptionPersitence)ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);
			SubjectModel subjectModel = CONTAINER.findDestination(subject);
			String centerName = subjectModel.getDestination().getBelong();
			exceptionPersitence.processException(message, centerName,subject,e);
		}catch(Exception ex){
			logger.error("生产端异常处理失败",ex);
		}
	}

	private void sendInner(String subject, final MsgFMessage message,CompletionListener completionListener)
			throws Exception {
		message.setHeaderAttribute("topic", subject);//将消息头中的主题改为当前生产者指定的主题
		SubjectModel subjectModel = CONTAINER.findDestination(subject);
		// No key is given, so each call may land on any producer configured for the subject.
		ProducerModel producerModel =  RANDOM_STRATEGY.routeProducer(subjectModel, message,null);
		if(logger.isDebugEnabled()){
			logger.debug("开始发送消息，消息路由信息--->{},message={}" , producerModel.toString(),message);
		}
		producerModel.getNormalProducer().send(message,completionListener);
	}
}
