// Stand-in for the host's net.minecraft.world.entity.ai.goal.GoalSelector.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Keeps goals by priority; ticking them is a no-op (AI is not simulated). */
public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public void addGoal(int priority, Goal goal) { m_25352_(priority, goal); }
    public void removeGoal(Goal goal) { availableGoals.removeIf(g -> g.getGoal() == goal); }
    public void removeAllGoals(Predicate<Goal> filter) { availableGoals.removeIf(g -> filter.test(g.getGoal())); }
    public List<WrappedGoal> getAvailableGoals() { return availableGoals; }
    public void tick() {}
}
