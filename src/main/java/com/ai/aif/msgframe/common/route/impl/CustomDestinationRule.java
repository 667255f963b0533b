/*
 * Keeps subject-to-destination redirect rules in a volatile map. reloadRule parses a rules
 * document, builds a fresh map and swaps it in. A parse failure therefore throws and leaves the
 * previous rules in force.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.asiainfo.msgframe.DestinationRulesDocument;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * destination_rule.xml中的主题重定向规则：主题按规则发往另一个目的地
 */
public final class CustomDestinationRule {

	private static final Logger LOG = LoggerFactory.getLogger(CustomDestinationRule.class);
	/**
	 * Starts empty, so until the first reload every subject maps to itself.
	 */
	private static volatile Map<String, String> rules = new HashMap<String, String>();

	private CustomDestinationRule() {
	}

	public static void reloadRule(InputStream inputStream) throws Exception {
		Map<String, String> newRules = new HashMap<String, String>();
		for (DestinationRulesDocument.DestinationRules.Rule rule : DestinationRulesDocument.Factory.parse(inputStream)
				.getDestinationRules().getRuleArray()) {
			// When a subject appears in more than one rule, the last rule wins.
			newRules.put(rule.getSubject(), rule.getDestination());
		}
		rules = newRules;
		LOG.info("destination_rule.xml加载成功:" + newRules);
	}

	/** 返回主题按规则对应的目的地，无规则时即主题本身 */
	public static String findDestination(String subject) {
		return rules.getOrDefault(subject, subject);
	}
}
