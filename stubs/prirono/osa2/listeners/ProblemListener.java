// Stand-in for the streaming client's engine API (prirono.osa2): receives problems.
package prirono.osa2.listeners;

import prirono.osa2.Problem;

public interface ProblemListener {
    void gotProblem(Problem problem);
}
