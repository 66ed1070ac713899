package com.valbevan.fusionreactor.osgi;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which transformations (by profile, e.g. "PointCuts") matched each class offered to them, by
 * pointcut name.
 */
public class TransformProfile {

    private static final Map<String, Map<String, Set<String>>> profiles = new ConcurrentHashMap<>();

    public static void register(String profile, String className, Set<IPointCut> matches) {
        Set<String> names = matches.isEmpty() ? Collections.emptySet() : new TreeSet<>();
        for (IPointCut pointCut : matches) {
            names.add(pointCut.getPointCutName());
        }
        profiles.computeIfAbsent(profile, p -> new ConcurrentHashMap<>()).put(className, names);
    }
}
