/*
 * Sends RocketMQ transactional half messages and then commits or rolls them back as one batch. A
 * class-wide producerMap is filled once at class loading with one transactional producer per
 * configured cluster. Each instance routes a message to a cluster and URL, takes the producer
 * whose key matches, and records that producer and its SendResult in two parallel lists. commit or
 * rollback then walks both lists in step and empties them only on success, so an instance holds
 * one batch at a time: send first, then call commit or rollback.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.IHalfMsgForProducer;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;
import com.ai.aif.msgframe.common.route.impl.ConsistentHashStrategy;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQTranMsgForProducer;
import com.asiainfo.msgframe.Clusters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 封装rocketmq中的事务半消息,只有当进行commit操作后,消息才被真实发送
 *
 */
public class MfHalfmessageClient {
	
	private static final Logger LOG = LoggerFactory.getLogger(MfHalfmessageClient.class);
	protected static final ContainerModel CONTAINER = ContainerModel.getInstance();
	private static final ILoadBalanceStrategy RANDOM_STRATEGY = new RandomStrategy();
	private static final ILoadBalanceStrategy CONSISTENT_HASH_STRATEGY = new ConsistentHashStrategy();
	/**
	 * The key is the cluster name, "_" and the cluster's first URL, so cluster "A" with first URL
	 * "u1" gives "A_u1". send builds the same form of key from the routed ProducerModel and looks
	 * it up here.
	 */
	private static Map<String,IHalfMsgForProducer> producerMap = new HashMap<String, IHalfMsgForProducer>();
	/**
	 * Runs parallel to sendResults: entry i is the producer that returned result i, so commit and
	 * rollback pair the two lists by index.
	 */
	private List<IHalfMsgForProducer> producerList = new ArrayList<IHalfMsgForProducer>();
	private List<SendResult> sendResults =  new ArrayList<SendResult>();
	
	static{
		try {
			LOG.info("配置了transactionCheckListener,开始初始化half消息生产者!");
			// A cluster whose producer cannot be built is logged and skipped, and the other
			// clusters stay usable; the outer catch covers failure to read the cluster list
			// itself.
			for(Clusters.Cluster cluster:ContainerModel.getCfg().getClusters().getClusterArray()){
				try {
					producerMap.put(cluster.getName()+"_"+cluster.getUrlArray(0),
							new RocketMQTranMsgForProducer(cluster,
									(TransactionCheckListener) Class.forName(
											"com.ai.aif.msgframe.producer.mq.rocketmq.api.TransactionCheckListenerImpl"
									).newInstance()
							));
				} catch (Exception e) {
					LOG.error("初始化half消息生产者失败,请检查相关配置信息，失败原因:",e);
				}
			}
		} catch (Exception e) {
			LOG.error("初始化配置文件数据错误,系统停止",e);
		}
	}

	/**
	 * Returns false without committing anything if any half message lacks SEND_OK, and the lists
	 * are kept. It also returns false if a commitMessage call throws; the lists are then kept too,
	 * including entries already committed. An empty batch returns true.
	 */
	public boolean commit() throws MsgFrameClientException{
		boolean commitFlag = true;
		try{
			for(int i=0 ; i < sendResults.size() ; i++){
				if(sendResults.get(i).getSendStatus() != SendStatus.SEND_OK){
					LOG.error("half 消息发送不成功，不能提交事务！");
					return false;
				}
			}
			for(int j=0;j < sendResults.size() ; j++){
				producerList.get(j).commitMessage(sendResults.get(j));
			}
			producerList.clear();
			sendResults.clear();
			return commitFlag;
		}catch(Exception e){
			commitFlag = false;
			LOG.error("数据提交异常",e);
		}
		return commitFlag;
	}
	
	public void sendOrderMsg(String subject, MsgFMessage message , String key) throws Exception{
		SubjectModel subjectModel = CONTAINER.findDestination(subject);
		// Consistent hashing on the key sends messages with the same key to the same route while
		// the configuration stays unchanged.
		ProducerModel producerModel =  CONSISTENT_HASH_STRATEGY.routeProducer(subjectModel, message,key);
		LOG.debug("开始发送顺序消息，分组编码:"+key+" 消息路由信息--->" + producerModel.toString()+" 消息信息："+message);
		send(message, producerModel, subject);
	}
	
	public void send(String subject, MsgFMessage message) throws Exception {
		
		SubjectModel subjectModel = CONTAINER.findDestination(subject);
		ProducerModel producerModel =  RANDOM_STRATEGY.routeProducer(subjectModel, message,null);
		LOG.debug("开始发送消息，消息路由信息--->" + producerModel.toString()+" 消息信息："+message);
		send(message, producerModel, subject);
		
	}
	
	private void send(MsgFMessage message, ProducerModel producerModel, String subject) throws MsgFrameClientException {
		String sendKey = producerModel.getClusterName()+"_"+producerModel.getUrl();
		IHalfMsgForProducer ih = producerMap.get(sendKey);
		
		SendResult sr = ih.send(subject, message);
		LOG.info("half消息发送结果:"+sr);
		// Both lists are appended only after ih.send returns, so a throwing send leaves them
		// aligned and unchanged.
		producerList.add(ih);
		sendResults.add(sr);
		
	}
	
	/**
	 * Applies the same SEND_OK check and clean-up as commit, but calls rollbackMessage on each
	 * recorded pair.
	 */
	public boolean rollback(){
		boolean rollbackFlag = true;
		try{
			for(int i=0 ; i<sendResults.size() ; i++){
				LOG.info("回滚消息："+sendResults.get(i));
				if(sendResults.get(i).getSendStatus()!=SendStatus.SEND_OK){
					LOG.error("half 消息发送不成功，不能回滚事务！");
					return false;
				}
			}
			for(int i=0;i<sendResults.size();i++){
				producerList.get(i).rollbackMessage(sendResults.get(i));
			}
			producerList.clear();
			sendResults.clear();
			return rollbackFlag;
		}catch(Exception e){
			rollbackFlag = false;
			LOG.error("数据提交异常",e);
		}
		return rollbackFlag;
	}
}
