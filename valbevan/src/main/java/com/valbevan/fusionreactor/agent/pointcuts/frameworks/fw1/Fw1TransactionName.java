/*
 * Names transactions after the FW/1 action for compiled CFML function classes whose internal names
 * start with "cfone" and end in "$funcDOCONTROLLER", hooking their `runFunction` method. `start`
 * adds nothing to the base advice. On `finish` the fourth method argument is read as a Map of call
 * details. Lifecycle methods "before", "after" and "__" are skipped. Otherwise the TUPLE map's
 * SECTION and ITEM entries are joined with a dot and set on the active master transaction with
 * FRAMEWORK source. `super.finish` runs in a finally block, so it happens on every path.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.fw1;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Map;

public class Fw1TransactionName extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
			ClassLoader loader) {
		// cfonexxxnnn$funcDOCONTROLLER.class
		if(className.startsWith("cfone") && className.endsWith("$funcDOCONTROLLER")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
			int access, String name, String desc, String signature, String[] exceptions) {
		if(name.equals("runFunction")) {
			return true;
		}
		return false;
	}
	
	@Override
	public IAdvice getAdvice(final Object[] args) {
		return new AbstractAdvice(args) {

			@Override
			public void start(Object[] args) {
				super.start(args);
			}
			
			@Override
			public void finish(Object[] args) {
				try {
					// Index 3 selects the fourth argument of `runFunction`, which is expected to
					// be a Map keyed in upper case.
					Map methodArgument = (Map)PointCutUtil.getMethodArgument(args, 3);
					Object method = methodArgument.get("METHOD");
					if(method == null) {
						return;
					}
					if(method.equals("before") || method.equals("after") || method.equals("__")) {
						return;
					}
					Map tuple = (Map)methodArgument.get("TUPLE");
					// For example, SECTION "main" and ITEM "default" give "main.default". If an
					// entry is missing, string concatenation writes "null", as in "main.null".
					String name = tuple.get("SECTION") + "." + tuple.get("ITEM");
					
					ITransit transit = AgentImplementationHook.getTransit();
					if (transit == null) {
						return;
					}
					
					ITransactionNamingService namingService = transit.getTransactionNamingService();
					if (namingService == null) {
						return;
					}
					
					BaseTransaction txn = AgentImplementationHook.getTransit().getActiveMasterTransaction();
					if (txn == null) {
						return;
					}
					namingService.setTransactionName(txn, name, TransactionName.Source.FRAMEWORK);
				} finally {
					super.finish(args);
				}
			}
			
			@Override
			public void error(Object[] args) {
				// `error` reuses `finish`, so a failing controller call still names the
				// transaction and still reaches `super.finish`.
				finish(args);
			}

		};
	}
	
}
