/*
 * Static helpers for instrumentation pointcuts. Accessors pull fixed slots out of the Object[]
 * that describes an intercepted call, bytecode checks work from ASM ClassReader data and method
 * descriptors, sets are built from system properties, and messages are logged under the
 * "pointcuts" category. The accessors share one slot layout: 1 target, 2 method name, 3
 * descriptor, 4 argument array, 5 properties, 6 target class, 8 an opcode Integer, 9 returned or
 * thrown value. The only state is TRACE_ENABLED, read once from system properties when the class
 * initializes.
 */
package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.agent.transformer.ClassInfo;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class PointCutUtil {

	/**
	 * True only if frnopointcuts is unset, fr.observability.trace.enabled is "true" in any letter
	 * case (its default), and either frmanagementjarinsystemclassloader is set or
	 * frnomanagementjarinbootstrapclassloader is unset; properties changed later are not seen.
	 */
	public static final boolean TRACE_ENABLED =
			System.getProperty("frnopointcuts") == null && (System.getProperty("frmanagementjarinsystemclassloader") != null || System.getProperty(
					"frnomanagementjarinbootstrapclassloader") == null) && Boolean.parseBoolean(System.getProperty("fr.observability.trace.enabled", "true"));

	/**
	 * The cast is unchecked, so a wrong slot type shows up as a ClassCastException where the
	 * caller uses the result, not here.
	 */
	public static <T> T getArgs(Object[] args, int index) {
		return (T) args[index];
	}

	public static <T> T getMethodArguments(Object[] args) {
		return getArgs(args, 4);
	}

	public static <T> T getTarget(Object[] args) {
		return getArgs(args, 1);
	}

	/**
	 * Reads slot 4 as the intercepted call's argument array and then indexes into it, so index
	 * must lie within that array.
	 */
	public static <T> T getMethodArgument(Object[] args, int index) {
		Object[] objects = getArgs(args, 4);
		return (T) objects[index];
	}

	public static <T> T getReturnedValue(Object[] args) {
		return getArgs(args, 9);
	}

	public static String getMethodName(Object[] args) {
		return getArgs(args, 2);
	}

	public static Throwable getThrowable(Object[] args) {
		// Slot 8 must hold a non-null Integer; only when it equals ATHROW is slot 9 treated as the
		// thrown value, so a normal return yields null.
		if ((Integer) args[8] == Opcodes.ATHROW) {
			return PointCutUtil.<Throwable>getReturnedValue(args);
		}
		return null;
	}

	/**
	 * First checks the direct interfaces by internal (slash-separated) name, and only with a
	 * loader defers to ClassInfo for the wider check. A null loader limits the answer to direct
	 * interfaces; an interface ClassInfo cannot load, or any exception, yields false.
	 */
	public static boolean implementsInterface(ClassReader classReader, String interfaceName, ClassLoader classLoader) {
		if (FusionLoggerServiceHook.FR_DEBUG) {
			debugLog(Level.WARNING, "implementsInterface called for " + classReader.getClassName() + " looking for " + interfaceName, null);
		}

		String[] interfaces = classReader.getInterfaces();

		if (Arrays.asList(interfaces).contains(interfaceName)) {
			return true;
		}

		if (classLoader == null) {
			return false;
		}

		try {
			ClassInfo interfaceInfo = ClassInfo.loadClassInfo(interfaceName, classLoader);
			if (interfaceInfo == null) {
				return false;
			}

			ClassInfo classInfo = new ClassInfo(classReader.getClassName(), classLoader, classReader);
			return classInfo.implementsInterface(interfaceInfo);
		} catch (Exception e) {
			if (FusionLoggerServiceHook.FR_DEBUG) {
				debugLog(Level.FINEST, String.format("Error testing implements interface %s on class %s", interfaceName, classReader.getClassName()), e);
			}
			return false;
		}
	}

	public static String getMethodDescription(Object[] args) {
		return getArgs(args, 3);
	}

	public static Class<?> getTargetClass(Object[] args) {
		return getArgs(args, 6);
	}

	/**
	 * Walks the superclass chain by re-reading each superclass's bytes until a super name equals
	 * type. Example: for A extends B extends java/lang/Exception, asking for java/lang/Exception
	 * reads B and matches, while asking for java/lang/Throwable stops false at
	 * java/lang/Exception. A missing super name or an IOException also gives false.
	 */
	public static boolean extendsType(ClassReader classReader, String type, ClassLoader loader){
		ClassReader classToRead = classReader;
		for (; ; ) {
			final String superName = classToRead.getSuperName();
			if (superName == null) {
				return false;
			} else if (superName.equals(type)) {
				return true;
			}else if(superName.startsWith("java/")){
				// the search stops once a java/ type is reached
				return false;
			}

			// Reads the superclass bytes through loader (the system loader when null), so classes
			// visible only to an application loader are walked too.
			final String resource = superName + ".class";
			try (InputStream stream = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource)) {
				classToRead = new ClassReader(stream);
			} catch (IOException e) {
				return false;
			}
		}
	}


	public static Object[] getPointCutProperties(Object[] args) {
		return getArgs(args, 5);
	}

	public static void logException(String message, Throwable t){
		log(Level.FINEST, message,t);
	}

	public static void log(Level level, String message, Throwable t){
		FusionLoggerServiceHook.getLogger().log("pointcuts", level, message, t);
	}

	public static void debugLogException(String message, Throwable t){
		debugLog(Level.INFO, message, t );
	}

	/**
	 * A null throwable is ignored; otherwise its own message becomes the log text.
	 */
	public static void debugLogException(Throwable t){
		if(t == null){
			return;
		}

		debugLogException(t.getMessage(),t);
	}

	/**
	 * Forwards only while FR_DEBUG is set, unlike log, which always forwards.
	 */
	public static void debugLog(Level level, String message, Throwable t){
		if (FusionLoggerServiceHook.FR_DEBUG) {
			FusionLoggerServiceHook.getLogger().log("pointcuts", level, message,  t);
		}
	}

	/**
	 * A set property replaces the defaults entirely: it is split on commas, each piece trimmed and
	 * blanks dropped, so "a, b,,a" gives {a, b}. A property set to an empty string gives an empty
	 * set, not the defaults. Both paths return an unmodifiable set.
	 */
	public static Set<String> makeDefaultSetOrFromProperty(String propName, String... args){
		String fromProp = System.getProperty(propName);

		if(fromProp != null){
			Set<String> set = new HashSet<>();
			String[] vals = fromProp.split(",");
			for (String val : vals) {
				String trimmed = val.trim();
				if(!trimmed.isEmpty()){
					set.add(trimmed);
				}
			}

			return Collections.unmodifiableSet(set);
		}

		return unmodifiableSet(args);
	}

	/**
	 * Returns a mutable HashSet; duplicates collapse and order is not kept.
	 */
	public static Set<String> set(String... args){
		Set<String> set = new HashSet<>();
		for (String arg : args) {
			set.add(arg);
		}
		return set;
	}

	public static Set<String> unmodifiableSet(String... args){
		Set<String> set = set(args);
		return Collections.unmodifiableSet(set);
	}

	/**
	 * An empty set gives false, and an empty-string entry matches every input.
	 */
	public static boolean startsWith(Set<String> listOfStartsWithStrings, String stringToCheck){
		for (String startsWith : listOfStartsWithStrings) {
			if(stringToCheck.startsWith(startsWith)){
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts parameters in a JVM method descriptor by stepping over one type per pass. Example:
	 * "(I[JLjava/lang/String;)V" counts I, then [J after skipping '[', then the String reference
	 * by jumping past ';', giving 3. The descriptor must start with '(' and contain ')'.
	 */
	public static int getArgumentCount(final String methodDescriptor) {
		int numArgumentTypes = 0;
		// Skip the first character, which is always a '('.
		int currentOffset = 1;
		// Parse the argument types, one at a each loop iteration.
		while(methodDescriptor.charAt(currentOffset) != ')') {
			while(methodDescriptor.charAt(currentOffset) == '[') {
				currentOffset++;
			}
			if(methodDescriptor.charAt(currentOffset++) == 'L') {
				// Skip the argument descriptor content.
				int semiColumnOffset = methodDescriptor.indexOf(';', currentOffset);
				// When no ';' follows, indexOf gives -1, so max keeps the current offset and
				// scanning goes on one character at a time.
				currentOffset = Math.max(currentOffset, semiColumnOffset + 1);
			}
			++numArgumentTypes;
		}
		return numArgumentTypes;
	}

	/**
	 * The method must take no arguments and not return void. Any "get" name qualifies, but an "is"
	 * name only with a Z or java/lang/Boolean return, so isReady()Z passes and
	 * isName()Ljava/lang/String; does not.
	 */
	public static boolean methodIsGetter(String methodName, String methodDescriptor){
		return methodDescriptor.startsWith("()") && !methodDescriptor.endsWith("V")&& (
				methodName.startsWith("get") ||
				(methodName.startsWith("is") && (methodDescriptor.endsWith("Z") || methodDescriptor.endsWith("java/lang/Boolean;")))
		);
	}

	/**
	 * Example: setName(Ljava/lang/String;)V passes with a "set" prefix, a void return and a
	 * getArgumentCount of exactly 1.
	 */
	public static boolean methodIsSetter(String methodName, String methodDescriptor){
		return methodName.startsWith("set") && methodDescriptor.endsWith("V") &&
				getArgumentCount(methodDescriptor) == 1;
	}

	/**
	 * Exact name equality only, so a subclass of a wanted type does not match; if either array is
	 * empty, the result is false.
	 */
	public static boolean methodCanThrow(String[] throwableInternalNames, String[] methodThrowables){
		for (String methodThrowable : methodThrowables) {
			for (String throwableInternalName : throwableInternalNames) {
				if(methodThrowable.equals(throwableInternalName)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Names are used as resource paths with ".class" appended, so they need slash form. With a
	 * non-null loader and no names, the result is true.
	 */
	public static boolean hasClasses(ClassLoader loader, String... classNames){
		if(loader == null) {
			return false;
		}
		for (String className : classNames) {
			if(loader.getResource(className + ".class") == null){
				return false;
			}
		}

		return true;
	}
}
