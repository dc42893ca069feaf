// Stand-in for the streaming client's engine API (prirono.osa2): the problem listeners receive.
package prirono.osa2;

/** Read through toString. prirono.client.problem.Problem is the one the stand-in hands out. */
public interface Problem {
}
