/*
 * Collects MStatement objects in one list, added singly or in bulk and in insertion order.
 * getStatements returns that same list, not a copy.
 */
package com.zalrevio.plugin.downloader;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存执行过的statement
 */
public class CommonDataRule {
	
	private List<MStatement> lastExecStatements = new ArrayList<MStatement>();
	
	public void addStatements(List<MStatement> statements) {
		lastExecStatements.addAll(statements);
	}
	
	public void addStatement(MStatement statement) {
		lastExecStatements.add(statement);
	}
	
	public List<MStatement> getStatements() {
		return lastExecStatements;
	}
	
	
	@Override
	public String toString() {
		return "CommonDataRule [lastExecStatements=" + lastExecStatements
				+ "]";
	}

}
