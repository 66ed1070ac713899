/*
 * Rewrites the bytecode of loading classes so that matching pointcuts can add their advice, using
 * ASM. The constructor fills a PointCuts collection with built-in pointcuts, user pointcuts read
 * from a JSON file, user pointcuts parsed from "::"-separated property strings and, if enabled, an
 * annotation pointcut; it also builds the class exclusion rules. For each class, transform drops
 * null names, excluded loaders, java/util/regex classes, excluded class names and interfaces, then
 * asks every pointcut whether it matches. Only when at least one matches is the class passed
 * through a ClassNode and PointCutClassAdapter into a ClassWriter. Returning null leaves the class
 * unchanged, and any throwable is logged and also yields null.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.exceptions.PointCutException;
import com.valbevan.fusionreactor.agent.pointcuts.DriverConnectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.LuceeRequestExceptionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionAnnotationPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.UserDefinedTransactionOnMethodEnterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.UserDefinedTransactionOnMethodExitPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.UserDefinedTransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.fw1.Fw1TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.fw1.LuceeFw1TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.GrizzlyContainerServicePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.GrizzlyRequestDispatcherDispatchMethodPointcut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.OutboundMessageContextPointcut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpClientExecutePointcut;
import com.valbevan.fusionreactor.agent.pointcuts.jms.JmsMessageConsumerPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.KafkaBundleActivator;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeApplicationFilterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeExecutor4PointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceePageSourceImplPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceePhysicalClassLoaderPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.micronaut.MicronautRoutingInBoundHandlerPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.ColdFusion2023RedisSessionStoragePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.user.UserPointCut;
import com.valbevan.fusionreactor.agent.service.ServiceRegistry;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.TransformerUtils;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.ext.org.json.simple.JSONArray;
import com.valbevan.fusionreactor.ext.org.json.simple.JSONObject;
import com.valbevan.fusionreactor.ext.org.json.simple.parser.JSONParser;
import com.valbevan.fusionreactor.ext.org.json.simple.parser.ParseException;
import com.valbevan.fusionreactor.osgi.TransformProfile;
import com.valbevan.fusionreactor.toolkit.rules.IRule;
import com.valbevan.fusionreactor.toolkit.rules.StringPatternMatchRule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * @see com.valbevan.fusionreactor.agent.pointcuts.IPointCut
 *
 */
public class PointCutTransformer implements ITransformer {
    /**
     * Filled only in the constructor; transform takes a fresh list from it through toList on every
     * call.
     */
    private PointCuts pointCuts;
    /**
     * Built once in the constructor; a class whose name matches any of these rules is never
     * transformed.
     */
    private final List<IRule<String>> classExclusionPatterns;

    /**
     * Properties read here are "defaultclassexclusions", "excludeclasses", "transactionpointcuts",
     * "trackedtransactionpointcuts" and "annotations"; the built-in pointcuts are always added,
     * whatever those properties hold.
     */
    public PointCutTransformer(Properties agentTransformerProperties) {
        pointCuts = new PointCuts(agentTransformerProperties);
        classExclusionPatterns = createClassExclusions(agentTransformerProperties);
        pointCuts.addActive(new LuceeExecutor4PointCut());
        pointCuts.addActive(new LuceeRequestExceptionPointCut());
        pointCuts.addActive(new LuceePageSourceImplPointCut());
        pointCuts.addActive(new LuceePhysicalClassLoaderPointCut());
        pointCuts.addActive(new GrizzlyRequestDispatcherDispatchMethodPointcut());
        pointCuts.addActive(new OutboundMessageContextPointcut());
        pointCuts.addActive(new GrizzlyContainerServicePointCut());
        pointCuts.addActive(new ColdFusion2023RedisSessionStoragePointCut());
        pointCuts.addActive(new LuceeApplicationFilterPointCut());
        pointCuts.addActive(new KafkaBundleActivator());
        pointCuts.addActive(new Fw1TransactionName());
        pointCuts.addActive(new LuceeFw1TransactionName());
        pointCuts.addActive(new MicronautRoutingInBoundHandlerPointCut());
        pointCuts.addActive(new HttpClientExecutePointcut());
        pointCuts.addActive(new JmsMessageConsumerPointCut());
        pointCuts.addActive(new DriverConnectionPointCut());
        // Now we add all the User Defined PointCuts
        pointCuts.addAllActive(createUserDefinedPointcuts());
        // getProperty gives null when the key is absent, and createUserDefinedPointCuts then
        // returns an empty list, so nothing is added; these definitions are built untracked.
        pointCuts.addAllActive(createUserDefinedPointCuts(agentTransformerProperties.getProperty("transactionpointcuts"), false));
        // Same string format as transactionpointcuts, but every pointcut built from it is created
        // with tracked set to true.
        pointCuts.addAllActive(createUserDefinedPointCuts(agentTransformerProperties.getProperty("trackedtransactionpointcuts"), true));
        // The annotation pointcut is added only when the value equals "true" ignoring case; the
        // cast assumes the stored value is a String.
        if (agentTransformerProperties.containsKey("annotations") && ((String) agentTransformerProperties.get("annotations")).equalsIgnoreCase("true")) {
            pointCuts.addActive(new TransactionAnnotationPointCut());
        }
    }

    /**
     * Each element of the top-level JSON array is cast to a JSONObject, turned into a UserPointCut
     * and registered with the advice factory service under its pointcut name. A missing or
     * unreadable file gives an empty list; parse and I/O errors are logged and the pointcuts built
     * before the error are still returned.
     */
    private Collection<IPointCut> createUserDefinedPointcuts() {
        ArrayList<IPointCut> pointCuts = new ArrayList<>();
        File userPointCutsFile = getUserPointCutsFile();
        if (!userPointCutsFile.exists() || !userPointCutsFile.canRead()) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "No user pointcuts found.");
            return pointCuts;
        }

        try (FileReader fileReader = new FileReader(userPointCutsFile)) {
            JSONParser jsonParser = new JSONParser();
            JSONArray pointCutDefinitions = (JSONArray) jsonParser.parse(fileReader);
            for (Object obj : pointCutDefinitions) {
                JSONObject json = (JSONObject) obj;
                UserPointCut userPointCut = new UserPointCut(json);
                pointCuts.add(userPointCut);
                // register the user PointCut with the adviceFactoryService
                ServiceRegistry.getAdviceFactoryService().addAdviceFactory(userPointCut.getPointCutName(), userPointCut);
            }
        } catch (FileNotFoundException e) {
            PointCutUtil.debugLogException(e);
        } catch (ParseException e) {
            PointCutUtil.debugLogException(e);
        } catch (IOException e) {
            PointCutUtil.debugLogException(e);
        }
        return pointCuts;
    }

    /**
     * The system property "fr.user.pointcuts.file", when set, names the file directly; otherwise
     * the file is userpointcuts.json in the directory holding the agent jar returned by
     * Agent.getJarPath.
     */
    private File getUserPointCutsFile() {
        String property = System.getProperty("fr.user.pointcuts.file");
        if (property == null) {
            String jarPath = Agent.getJarPath();
            File file = new File(jarPath);
            File parentFile = file.getParentFile();
            return new File(parentFile, "userpointcuts.json");
        } else {
            return new File(property);
        }
    }

    /**
     * Definitions are separated by "::" and each one yields one or two pointcuts. The catch sits
     * outside the loop, so the first bad definition stops the remaining ones while those already
     * collected are still returned; a null string returns an empty list.
     */
    private Collection<? extends IPointCut> createUserDefinedPointCuts(final String pointCuts, final boolean tracked) {
		final ArrayList<IPointCut> udpc = new ArrayList<>();
		try {
			if (pointCuts != null) {
				for (String regexPointCut : pointCuts.split("::")) {
					for (IPointCut pointCut : createUserDefinedPointCut(regexPointCut, tracked)){
						udpc.add(pointCut);
						// registered like the JSON ones, so the advice factory finds each by its name
						ServiceRegistry.getAdviceFactoryService().addAdviceFactory(pointCut.getPointCutName(), pointCut);
					}
				}
			}
		} catch (final Exception e) {
			PointCutUtil.debugLogException("Warning: FusionReactor Agent failed to add a User Defined PointCut", e);
		}
        return udpc;
	}

	/**
	 * Splitting on "@" with limit 5 gives at most five parts. Three parts, as in a@b@c, give one
	 * UserDefinedTransactionPointCut from a, b and c. Four parts, as in a@b@c@d, give an enter
	 * pointcut from a, b and d plus an exit pointcut from a, c and that enter pointcut. Any other
	 * count, including five, throws PointCutException.
	 */
	private IPointCut[] createUserDefinedPointCut(final String regexPointCut, final boolean tracked) throws Exception {
		final String[] regexPointCutParts = regexPointCut.split("@", 5);
		if (regexPointCutParts.length == 3) {
			return new IPointCut[] {new UserDefinedTransactionPointCut(regexPointCutParts[0], regexPointCutParts[1], regexPointCutParts[2], tracked)};
		} else if (regexPointCutParts.length == 4) {
			final UserDefinedTransactionOnMethodEnterPointCut onMethodEnterPointCut = new UserDefinedTransactionOnMethodEnterPointCut(regexPointCutParts[0], regexPointCutParts[1], regexPointCutParts[3], tracked);
			final UserDefinedTransactionOnMethodExitPointCut onMethodExitPointCut = new UserDefinedTransactionOnMethodExitPointCut(regexPointCutParts[0], regexPointCutParts[2], onMethodEnterPointCut);
			return new IPointCut[] {onMethodEnterPointCut, onMethodExitPointCut};
		} else {
			throw new PointCutException("Invalid PointCut Definition");
		}
	}

    /**
     * configure and create the exclusion pattern
     */
    private List<IRule<String>> createClassExclusions(Properties agentTransformerProperties) {
        // Order of the list is default rules first, then custom ones; the result may be empty.
        List<IRule<String>> classExclusionPattern = new ArrayList<>();

        // we add the out of the box class exclusions
        Object useDefaultRules = agentTransformerProperties.get("defaultclassexclusions");
        // Default rules apply when the property is absent or equals "true" ignoring case, so only
        // an explicit other value turns them off.
        if (useDefaultRules == null || ((String) useDefaultRules).equalsIgnoreCase("true")) {
            Set<IRule<String>> exclusionRules = TransformerUtils.getExclusionRules();
            classExclusionPattern.addAll(exclusionRules);
        }

        Object customRules = agentTransformerProperties.get("excludeclasses");
        if (customRules != null) {
            try {
                // Each comma-separated entry becomes its own StringPatternMatchRule; an exception
                // stops the rest of the entries, while rules added before it stay in the list.
                String[] classExclusions = ((String) customRules).split(",");
                for (String classExclusion : classExclusions) {
                    classExclusionPattern.add(new StringPatternMatchRule(classExclusion));
                }
            }catch(Exception e){
                System.err.println("FusionReactor Class Transformer Class Exclusion Pattern error "+e.getMessage());
            }
        }
        return classExclusionPattern;
    }

    @Override
    public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain,
                            final byte[] classfileBuffer) throws IllegalClassFormatException {
        // A profile is created per call and ended and printed in the finally block, so every exit
        // path, early returns included, is timed.
        IProfile profile = IProfile.Factory.createProfile(className, "Pointcuts");
        try {
            // Returning null from a ClassFileTransformer means the class bytes are left as they
            // are, which is how every skip below works.
            if (className == null) {
                return null;
            }

            if (classBeingRedefined != null) {
                System.err.println(classBeingRedefined);
            }

            if (TransformerUtils.isExcludedClassloader(loader)) {
                return null;
            }

            // Only names starting with java/util/regex/ are skipped here, before the exclusion
            // rules are consulted.
            if (transformerRequiredClass(className)) {
                return null;
            }
            if (TransformerUtils.isExcludedClass(className, classExclusionPatterns)) {
                return null;
            }

            // This one reader is shared by the access check, every pointcut's classMatches and the
            // later accept into the ClassNode.
            final ClassReader cr = new CachingClassReader(classfileBuffer);

            // Interfaces are never transformed, whatever pointcuts might match them.
            boolean isInterface = (cr.getAccess() & Opcodes.ACC_INTERFACE) == Opcodes.ACC_INTERFACE;

            if (isInterface) {
                return null;
            }
            profile.checkPoint("Start matching");
            Set<IPointCut> matchingClassPointCuts = matchingClassPointCuts(loader, className, cr, pointCuts.toList(), classBeingRedefined);
            profile.setMatched(matchingClassPointCuts);

            // Matches are registered even when the set is empty, before the empty check returns.
            recordMatches(className, matchingClassPointCuts);

            if (matchingClassPointCuts.isEmpty()) {
                return null;
            }

            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, String.format("Applying pointcuts %s to class %s.", Arrays.toString(matchingClassPointCuts.toArray()), className));
            }

            profile.checkPoint("Start class node");
            final ClassNode cn = new ClassNode();
            // Frames are expanded only when frame computation is switched on globally; otherwise
            // they are skipped while reading.
            cr.accept(cn, TransformerUtils.COMPUTE_FRAMES ? ClassReader.EXPAND_FRAMES : ClassReader.SKIP_FRAMES);

            // The low 16 bits of the class version are its major version, so a class at or above
            // COMPUTE_ON_CLASS_VERSION gets frames computed even when the global flag is off.
            boolean classVersionNeedsComputeFrames = (cn.version & 0xffff) != Opcodes.V1_1 && (cn.version & 0xffff) >= TransformerUtils.COMPUTE_ON_CLASS_VERSION;

            // The writer and the adapter below receive the same frame decision, so both agree on
            // COMPUTE_FRAMES versus COMPUTE_MAXS.
            final ClassWriter cw = new ClassLoaderAwareClassWriter(
                    TransformerUtils.COMPUTE_FRAMES || classVersionNeedsComputeFrames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS,
                    loader
            );

            PointCutClassAdapter pointCutClassAdapter = new PointCutClassAdapter(classBeingRedefined, loader, cr, cw, cn, className,
                    matchingClassPointCuts, TransformerUtils.COMPUTE_FRAMES || classVersionNeedsComputeFrames);

            profile.checkPoint("cn.accept");
            // A failure while adapting is logged and the class is left as originally loaded rather
            // than partly rewritten.
            try {
                cn.accept(pointCutClassAdapter);
            } catch (Throwable t) {
                PointCutUtil.debugLogException(t);
                return null; // just return the original
            }

            // Matching a class does not guarantee a change; if the adapter reports nothing was
            // adapted, the original bytes stand.
            if (!pointCutClassAdapter.isAdapted()) {
                return null;
            }
            profile.checkPoint("Save class");
            // The rewritten bytes are handed to saveClass before being returned to the JVM.
            saveClass(className, cw.toByteArray());
            return cw.toByteArray();
        } catch (Throwable t) {
            // Any throwable in the steps above is logged and control falls through to the final
            // return null.
            PointCutUtil.debugLogException(t);
        } finally {
            profile.end();
            profile.print();
        }

        return null;
    }

    /**
     * Stored in TransformProfile under the "PointCuts" key, together with the class name and its
     * matching set.
     */
    private void recordMatches(String className, Set<IPointCut> matchingClassPointCuts) {
        TransformProfile.register("PointCuts", className, matchingClassPointCuts);
    }

    private boolean transformerRequiredClass(final String className) {
        return className.startsWith("java/util/regex/");
    }

    /**
     * Every candidate is asked through classMatches with the same reader, name, loader and
     * redefined class; the HashSet drops equal duplicates and keeps no order.
     */
    private Set<IPointCut> matchingClassPointCuts(ClassLoader loader, final String className, ClassReader classReader, List<IPointCut> pointCutCandidates, Class<?> classBeingRedefined) {
        Set<IPointCut> matchingPointCuts = new HashSet<>();
        // test what pointcuts match the class
        for (IPointCut pointCut : pointCutCandidates) {
            if (pointCut.classMatches(className, classReader, classBeingRedefined, loader)) {
                matchingPointCuts.add(pointCut);
            }
        }

        return matchingPointCuts;

    }

    /**
     * Delegates to TransformerUtils.saveClass, passing null as its first argument.
     */
    public static void saveClass(final String className, final byte[] byteArray) {
        TransformerUtils.saveClass(null, className, byteArray);
    }

    /**
     * Always reports active, with no dependence on configuration.
     */
    @Override
    public boolean isActive() {
        return true;
    }
}
