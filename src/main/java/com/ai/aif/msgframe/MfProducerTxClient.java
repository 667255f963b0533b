/*
 * Groups the messages a thread sends into one transaction, then commits or rolls them all back
 * together. sendOrderMsg routes each message to a producer, at random when there is no orderId and
 * by consistent hash when there is one. It keeps one SendTransModel per subject in a thread-local
 * map, holding that subject's transactional producer and center, and sends through it. commit and
 * rollback walk the map, call each producer, then clear the map and reset the committed flag in
 * finally. sendMessageInTransaction is a separate half-message path that never touches the map.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;
import com.ai.aif.msgframe.common.route.impl.ConsistentHashStrategy;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.facade.IMsgForTxProducer;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfProducerTxClient implements IMsgForTxProducer {

	private static final Logger logger = LoggerFactory.getLogger(MfProducerTxClient.class);

	protected static final ContainerModel CONTAINER = ContainerModel.getInstance();

	private static final ILoadBalanceStrategy RANDOM_STRATEGY = new RandomStrategy();

	/**
	 * Set at the start of commit and rollback and cleared in their finally blocks;
	 * checkCommitState rejects sends while it is true. It is an instance field, so a commit on one
	 * thread also blocks sends from other threads using this client.
	 */
	private volatile boolean committed; // 是否有事物用户线程提交，含回滚
	/**
	 * Created lazily by getProducerModel the first time a message carries an orderId.
	 */
	private ConsistentHashStrategy CONSISTENT_HASH_STRATEGY;
	// 每个线程按主题保存各自的发送模型
	private static final ThreadLocal<ConcurrentHashMap<String,SendTransModel>> threadLocalTX = new ThreadLocal<ConcurrentHashMap<String,SendTransModel>>();

	/**
	 * Passes a null orderId, so routing is random; any failure is rethrown as
	 * MsgFrameClientException.
	 */
	public void send(String subject, MsgFMessage msg) throws MsgFrameClientException, RemoteException {

		try {
			sendOrderMsg(subject, msg, null);
		} catch (Exception e) {
			throw new MsgFrameClientException(e.getMessage(), e);
		}
	}

	public void sendOrderMsg(String subject, MsgFMessage msg, String orderId) throws Exception {

		// Runs first so that a send during commit or rollback fails before the message is changed.
		checkCommitState(subject);

		msg.setHeaderAttribute("topic", subject);
		msg.setHeaderAttribute("orderId", orderId);

		// getProducerModel reads the subject and orderId from this wrapper to pick the routing
		// strategy.
		MsgFMessageTX mfMessageTX = new MsgFMessageTX(msg, subject, orderId);

		ProducerModel producerModel = getProducerModel(mfMessageTX);
		mfMessageTX.setHeaderAttribute("topic", subject);

		mfMessageTX.setQueueType(producerModel.isQueueType());
		mfMessageTX.setRealQueue(producerModel.getRealQueue());
		try {
			if(null == threadLocalTX.get()){
				threadLocalTX.set(new ConcurrentHashMap<String,SendTransModel>());
			}

			// Handles the first message for a subject in this transaction. It registers an empty
			// model, then checkSubjectBelongCenter fixes its center or throws if the center
			// differs from earlier subjects.
			if (!threadLocalTX.get().containsKey(subject)) {
				threadLocalTX.get().put(subject,new SendTransModel());
				checkSubjectBelongCenter(subject);
			}

			// A producer is chosen only once per subject per thread, and later sends reuse it. The
			// single commit or rollback call per subject then reaches every message of that
			// subject.
			if(null == threadLocalTX.get().get(subject).getTxProducer()){

				IMsgForTxProducerInner tx = producerModel.getTxProducer();
				tx.setUsed(Boolean.TRUE);
				threadLocalTX.get().get(subject).setTxProducer(tx);
			}
			threadLocalTX.get().get(subject).getTxProducer().send(mfMessageTX, null);
			if (logger.isDebugEnabled()) {
				logger.debug("事务消息发送成功,messageID=" + msg.getMsgId());
			}
		} catch (Throwable e) {
			excepMsgHandler(e);
			logger.error("事务消息发送失败,message=" + msg,e);
			rollback();
			throw new MsgFrameClientException(e.getMessage(),e);
		}
	}

	@Override
	public boolean commit() throws MsgFrameClientException {

		// 如果nullPoint表示没有事务消息
		boolean success = true;
		committed = Boolean.TRUE;
		try {
			// A missing or empty map means nothing was sent, so commit returns true without
			// contacting any producer.
			if (null != threadLocalTX.get() && threadLocalTX.get().size() > 0) {

				if (logger.isDebugEnabled()) {
					StringBuffer msgIds = new StringBuffer();
					for(Map.Entry<String,SendTransModel> sModel :  threadLocalTX.get().entrySet()){
						List<MsgFMessageTX> messageList = sModel.getValue().getTxProducer().getMessage(sModel.getKey());
						if (messageList != null && messageList.size() > 0) {
							for(MsgFMessageTX mf : messageList){
								msgIds.append("msgId=" + mf.getMessage().getMsgId() + ";");
							}
						}
					}
					logger.debug("开始提交事务消息,当前事务对应的所有消息ID=" + msgIds.toString());

				}

				// Subjects are committed one by one, and a failure does not stop the rest. The
				// method can therefore return false after some subjects have already committed.
				for(Map.Entry<String,SendTransModel> sModel :  threadLocalTX.get().entrySet()){

					try {
						sModel.getValue().getTxProducer().commit();
					} catch (Throwable e) {
						success = false;

						excepMsgHandler(e);

						try {
							// When an exception-persistence class is configured, each buffered
							// message of the failed subject is passed to it with its subject and
							// center.
							String className = ContainerModel.getCfg().getPersistence().getExceptionPersistence()
									.getProducerExceptionClass();

							// With no class configured, continue also skips the warning log below,
							// so only the earlier error handling applies.
							if (StringUtils.isEmpty(className)) { // 为空说明不做处理..
								continue;
							}

							List<MsgFMessageTX> messageList = sModel.getValue().getTxProducer().getMessage(sModel.getKey());

							if(null != messageList && !messageList.isEmpty()){

								IExceptionPersitence exceptionPersitence = (IExceptionPersitence) ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);

								for(MsgFMessageTX msgFMessageTX : messageList){
									logger.error("开始调用错误处理接口，消息对象 " + msgFMessageTX + " 接口名称" + className ,e);

									// The topic is read from the wrapper header and falls back to
									// the inner message header; sendOrderMsg sets both.
									String subject = msgFMessageTX.getHeaderAttribute("topic");
									if(StringUtils.isBlank(subject)){
										subject = msgFMessageTX.getMessage().getHeaderAttribute("topic");
									}
									SubjectModel subjectModel = CONTAINER.findDestination(subject);
									String centerName = subjectModel.getDestination().getBelong();
									exceptionPersitence.processException(msgFMessageTX, centerName, subject, (Exception) e);
								}
							}
						} catch (Throwable e1) {
							// Errors while recording failed messages are logged only, so the
							// commit loop goes on to the next subject.
							logger.error("消息提交异常记录消息出现错误", e1);
						}
						logger.warn("提交事务消息出现异常,主题=" + sModel.getKey() + ",中心=" + sModel.getValue().getCenter());
					}
				}
			}
		} catch (Exception e) {
			// An error outside the per-subject loop makes commit return false, and finally still
			// clears the thread's state.
			logger.error("事务消息提交失败", e);
			return false;
		} finally {
			// Removing the map ends this thread's transaction, so its next send starts a fresh one
			// with no center fixed.
			threadLocalTX.remove();
			committed = Boolean.FALSE;
		}
		return success;
	}

	@Override
	public boolean rollback() throws MsgFrameClientException {
		committed = Boolean.TRUE;

		try {
			if (null != threadLocalTX.get() && threadLocalTX.get().size() > 0) {

				if (logger.isDebugEnabled()) {
					StringBuffer msgIds = new StringBuffer();

					for(Map.Entry<String,SendTransModel> sModel :  threadLocalTX.get().entrySet()){
						List<MsgFMessageTX> messageList = sModel.getValue().getTxProducer().getMessage(sModel.getKey());
						if (messageList != null && messageList.size() > 0) {
							for(MsgFMessageTX mf : messageList){
								msgIds.append("msgId=" + mf.getMessage().getMsgId() + ";");
							}
						}
					}

					logger.debug(msgIds.toString());
				}

				// Rollback failures are only logged. The method returns true on every path,
				// including the outer error path.
				for(Map.Entry<String,SendTransModel> sModel :  threadLocalTX.get().entrySet()){
					try {
						sModel.getValue().getTxProducer().rollback();
					} catch (Throwable e) {
						excepMsgHandler(e);
						logger.error("回滚事务消息出现异常,主题=" + sModel.getKey() + ",中心=" + sModel.getValue().getCenter());
					}
				}
			}
		} catch (Exception e) {
			logger.error("事务回滚失败", e);
			return true;
		} finally {
			threadLocalTX.remove();
			committed = Boolean.FALSE;
		}
		return true;
	}

	/**
	 * 半消息特殊处理
	 */
	public SendResult sendMessageInTransaction(String subject,MsgFMessage msg, LocalTransactionExecuter executor) throws MsgFrameClientException{

		SendResult result = null;
		try {
			// Half messages are routed at random and bypass both the thread-local map and the
			// committed flag. They are never part of commit or rollback, and a failure returns
			// null.
			SubjectModel subjectModel = CONTAINER.findDestination(subject);
			ProducerModel producerModel = RANDOM_STRATEGY.routeProducer(subjectModel, msg,null);
			result = producerModel.getTxProducer().sendMessageInTransaction(msg, executor);
		} catch (Throwable t) {
			excepMsgHandler(t);
			logger.error("half消息发送异常",t);
		}
		return result; // 发送失败时返回null
	}

	private void excepMsgHandler(Throwable e) {

	}

	/**
	 * Makes sure the thread has a map, then refuses the send if the committed flag is set.
	 */
	private void checkCommitState(String subject) throws MsgFrameClientException {

		if(null == threadLocalTX.get()){
			threadLocalTX.set(new ConcurrentHashMap<String,SendTransModel>());
		}

		if (committed) {
			throw new MsgFrameClientException("线程【" + Thread.currentThread().toString() + "】事物已经提交，不允许send操作");
		}
	}

	/**
	 * The new subject's model is already in the map with a blank center. The loop copies in the
	 * center of an earlier model; if none has one, the configured center is used. Example: the
	 * first subject belongs to A, so its center is A; a second subject belonging to B then throws.
	 */
	private void checkSubjectBelongCenter(String subject) throws MsgFrameClientException {

		// 取本事务之前主题的中心
		for (SendTransModel model : threadLocalTX.get().values()) {
			if (StringUtils.isBlank(threadLocalTX.get().get(subject).getCenter())) {
				threadLocalTX.get().get(subject).setCenter(model.getCenter());
			}
		}
		if (StringUtils.isBlank(threadLocalTX.get().get(subject).getCenter())) {
			threadLocalTX.get().get(subject).setCenter(CONTAINER.findDestination(subject).getCfg().getBelong());
		}else if (!threadLocalTX.get().get(subject).getCenter().equals(CONTAINER.findDestination(subject).getCfg().getBelong())){
			// 一个事务内的主题必须属于同一个中心
			throw new MsgFrameClientException("事务消息暂时只支持同一个中心的主题，主题【name=" + subject
					+ "，belong=" + CONTAINER.findDestination(subject).getCfg().getBelong()
					+ "】所属中心与之前的主题所属的中心【" + threadLocalTX.get().get(subject).getCenter() + "】互斥");
		}
	}

	/**
	 * A null orderId routes at random. Otherwise routing uses the consistent hash keyed by
	 * orderId, so messages sharing an orderId pick their producer by the same key.
	 */
	private ProducerModel getProducerModel(MsgFMessageTX txMessage) throws MsgFrameClientException {
		ProducerModel producerModel = null;
		if (txMessage.getOrderId() == null) {
			producerModel = RANDOM_STRATEGY.routeProducer(CONTAINER.findDestination(txMessage.getSubject()),txMessage.getMessage(),null);
		}else {
			if (CONSISTENT_HASH_STRATEGY == null) {
				CONSISTENT_HASH_STRATEGY = new ConsistentHashStrategy();
			}
			SubjectModel destination = CONTAINER.findDestination(txMessage.getSubject());
			producerModel = CONSISTENT_HASH_STRATEGY.routeProducer(destination,txMessage.getMessage(),txMessage.getOrderId());
		}
		return producerModel;
	}

	/**
	 * Per-thread, per-subject state: the center fixed for the transaction and the producer all
	 * sends for that subject go through.
	 */
	class SendTransModel{

		private String center;

		private IMsgForTxProducerInner txProducer;

		public String getCenter() {
			return center;
		}

		public void setCenter(String center) {
			this.center = center;
		}

		public IMsgForTxProducerInner getTxProducer() {
			return txProducer;
		}

		public void setTxProducer(IMsgForTxProducerInner txProducer) {
			this.txProducer = txProducer;
		}
	}
}
