/*
 * Names transactions from the FW/1 request action for Lucee, hooking `udfCall` in classes whose
 * internal name contains "framework/one_cfc". `start` adds nothing to the base advice. On
 * `finish`, and on `error` through it, the second argument's `properties/functionName` is read
 * reflectively, and only functions whose names begin with "do" are handled. The first argument's
 * `request` field is then read as a Map. Its "context" map's "action" entry becomes the name of
 * the active master transaction, with FRAMEWORK source. `super.finish` always runs in the finally
 * block.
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
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Map;

public class LuceeFw1TransactionName extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
			ClassLoader loader) {
		if(className.contains("framework/one_cfc")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
			int access, String name, String desc, String signature, String[] exceptions) {
		if(name.equals("udfCall")) {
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
					
					Object methodArgument = PointCutUtil.getMethodArgument(args, 1);
					Object cfMethodBeingCalled = Reflection.castGetDeclaredFieldRecursiveByPath("properties/functionName", methodArgument);
					// The prefix check filters by the called function's name. For example,
					// "doController" continues, while "setupRequest" returns at once.
					if(!((String)cfMethodBeingCalled).startsWith("do")) {
						return;
					}
					
					Object context = PointCutUtil.getMethodArgument(args, 0);
					if(context == null) {
						return;
					}
					
					Map name = Reflection.castGetDeclaredFieldRecursiveByPath("request", context);
					if(name == null) {
						return;
					}
					
					// The action string is used exactly as stored. Unlike the Adobe variant, no
					// section and item are joined here. A null action skips naming entirely.
					String request = (String)((Map)name.get("context")).get("action");
					if(request != null) {
					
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
						
						namingService.setTransactionName(txn, request, TransactionName.Source.FRAMEWORK);
					} 
				} finally {
					super.finish(args);
				}
			}
			
			@Override
			public void error(Object[] args) {
				// Routing `error` to `finish` means a failed call is still named and still reaches
				// `super.finish`.
				finish(args);
			}

		};
	}
	
}
