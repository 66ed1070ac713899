package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered pointcuts, in registration order; a pointcut that is not active is left out.
 */
public class PointCuts {

    /**
     * Copy-on-write, so toList copies a consistent snapshot even while another thread adds.
     */
    private final List<IPointCut> pointCuts = new CopyOnWriteArrayList<>();

    /**
     * The properties are those of the transformer; the pointcuts read their own switches.
     */
    public PointCuts(Properties properties) {
    }

    public void addActive(IPointCut pointCut) {
        // isActive is asked once, at registration. A pointcut that becomes active later is not
        // added.
        if (pointCut.isActive()) {
            pointCuts.add(pointCut);
        }
    }

    public void addAllActive(Collection<? extends IPointCut> pointCuts) {
        for (IPointCut pointCut : pointCuts) {
            addActive(pointCut);
        }
    }

    public List<IPointCut> toList() {
        // Returns a copy, so callers can iterate or change it without affecting the registered
        // list.
        return new ArrayList<>(pointCuts);
    }
}
