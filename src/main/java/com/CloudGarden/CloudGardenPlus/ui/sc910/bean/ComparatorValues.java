package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

import java.util.Comparator;

/** Orders plant histories: the current plan first, then the latest start first. */
public class ComparatorValues implements Comparator<planHistory> {
    @Override
    public int compare(planHistory a, planHistory b) {
        if (a.now != b.now) {
            return a.now ? -1 : 1;
        }
        return String.valueOf(b.plan.Plan.Starttime).compareTo(String.valueOf(a.plan.Plan.Starttime));
    }
}
