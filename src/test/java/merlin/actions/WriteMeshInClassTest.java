package merlin.actions;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the test that WriteMesh holds in itself (its quoting rules) with the other tests.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses(WriteMesh.class)
public class WriteMeshInClassTest
{
}
