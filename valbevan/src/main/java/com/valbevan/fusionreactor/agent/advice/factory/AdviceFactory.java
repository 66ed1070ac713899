package com.valbevan.fusionreactor.agent.advice.factory;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdviceFactory;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.service.ServiceRegistry;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Factory which creates the advice for a pointcut, the advice is then injected into the instrumented code.
 * 
 * @see IPointCut
 * @see IAdvice
 *
 */
public class AdviceFactory implements InvocationHandler {

	private Instrumentation instrumentation;
	
	public AdviceFactory(Instrumentation inst) {
		this.instrumentation = inst;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Only two call shapes are recognised: a null proxy with a null method asks for start
		// advice, and Boolean.FALSE as the proxy asks for end advice. Any other combination
		// returns null, so no advice is injected.
		if (proxy == null && method == null) {
			return getAdvice(args, true);
		} else if (proxy == Boolean.FALSE) {
			return getAdvice(args, false);
		} 
		return null;
	}
	
	/**
	 * Return the advice for the given pointcut
	 * 
	 * @param args arguments to the method in which advice is being added
	 * @param start true if the advice will represent the start of the method - false if for the end of the method
	 * @return advice which should be used for this method
	 */
	public static IAdvice getAdvice(Object[] args, boolean start) {
		// args[0] must be the pointcut class name, given as a String in Class.forName form. A null
		// name means no advice.
		String pointCutClassName = (String) args[0];
		if (pointCutClassName == null) {
			return null;
		}
		try {
			// The registry caches one factory per pointcut class name, so each pointcut is built
			// reflectively at most once, on its first use.
			IAdviceFactory adviceFactory = ServiceRegistry.getAdviceFactoryService().getAdviceFactory(pointCutClassName);
			if (adviceFactory != null) {
				// For start advice the single-argument overload is called, and for end advice the
				// two-argument overload with false.
				return start ? adviceFactory.getAdvice(args): adviceFactory.getAdvice(args, start);
			} else {
				// The pointcut needs a public no-arg constructor. It is resolved through
				// Class.forName on this class's loader.
				Class pointCutClass = Class.forName(pointCutClassName);
				Constructor ctor = pointCutClass.getConstructor();
				IPointCut instance = (IPointCut) ctor.newInstance();
				ServiceRegistry.getAdviceFactoryService().addAdviceFactory(pointCutClassName, instance);
				
				return start ? instance.getAdvice(args): instance.getAdvice(args, start);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

}
