/*
 * Holds the parsed msgframe configuration and a map from destination name to SubjectModel, loaded
 * once when the class initializes. The class initializer fills in the default config path, reads
 * that classpath resource and calls updateConfig. findDestination applies the redirect rules
 * before it looks up a subject. updateConfig builds new maps first and then swaps the volatile
 * references, so readers see either the old or the new set of destinations.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.route.impl.CustomDestinationRule;
import com.ai.aif.msgframe.common.util.AmberUtil;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destinations;
import com.asiainfo.msgframe.MsgframeDocument;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * msgframe.xml配置容器：主题到集群的路由模型，启动时从classpath加载msgframe.config.path所指的文件
 */
public final class ContainerModel {

	private static final Logger LOG = LoggerFactory.getLogger(ContainerModel.class);
	private static final ContainerModel INSTANCE = new ContainerModel();
	private static volatile MsgframeDocument.Msgframe cfg;
	/**
	 * Declared before the static block so that its empty initial map is assigned first; placed
	 * after the block, this initializer would overwrite the loaded subjects.
	 */
	private static volatile Map<String, SubjectModel> subjects = new HashMap<String, SubjectModel>();

	static {
		// Must run first: it sets msgframe.config.path to msgframe.xml when the property is blank,
		// so the lookup below always gets a path.
		AmberUtil.initEnvironmentConfig();
		String path = System.getProperty("msgframe.config.path");
		InputStream inputStream = ContainerModel.class.getClassLoader().getResourceAsStream(path);
		if (inputStream == null) {
			// With no file found the subject map stays empty, so every findDestination call throws
			// until a later updateConfig succeeds.
			LOG.error("未找到msgframe配置文件:" + path);
		} else {
			INSTANCE.updateConfig(inputStream);
		}
	}

	private ContainerModel() {
	}

	public static ContainerModel getInstance() {
		return INSTANCE;
	}

	public static MsgframeDocument.Msgframe getCfg() {
		return cfg;
	}

	public SubjectModel findDestination(String subject) throws MsgFrameClientException {
		// The subject is first redirected by the destination rules; a subject with no rule is
		// looked up under its own name.
		SubjectModel subjectModel = subjects.get(CustomDestinationRule.findDestination(subject));
		if (subjectModel == null) {
			throw new MsgFrameClientException("主题【" + subject + "】没有配置对应的目的地");
		}
		return subjectModel;
	}

	/** 以新配置替换原配置，失败时沿用原配置 */
	public void updateConfig(InputStream inputStream) {
		try {
			MsgframeDocument.Msgframe newCfg = MsgframeDocument.Factory.parse(inputStream).getMsgframe();
			Map<String, Clusters.Cluster> clusters = new HashMap<String, Clusters.Cluster>();
			for (Clusters.Cluster cluster : newCfg.getClusters().getClusterArray()) {
				clusters.put(cluster.getName(), cluster);
			}
			Map<String, SubjectModel> newSubjects = new HashMap<String, SubjectModel>();
			for (Destinations.Destination destination : newCfg.getDestinations().getDestinationArray()) {
				// When two destinations share a name, the later one replaces the earlier one.
				newSubjects.put(destination.getName(), new SubjectModel(destination, clusters));
			}
			// The swap happens only after every destination is built, so any parse or build
			// exception leaves both old references untouched.
			subjects = newSubjects;
			cfg = newCfg;
			LOG.info("msgframe配置加载成功,目的地:" + newSubjects.keySet());
		} catch (Exception e) {
			LOG.error("msgframe配置加载失败,沿用原配置", e);
		}
	}
}
