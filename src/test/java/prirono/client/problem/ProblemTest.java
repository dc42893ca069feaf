/*
 * Tests ProblemFactory's ready-made problems through three views: their toString text, their HTTP
 * status and user message, and Problem.writeTo/fromNode over an XmlNode reply. Most factory
 * problems are written out, read back and compared field by field. Hand-built problem nodes show
 * how the status is derived from items and how malformed input is turned into a problem instead of
 * an exception.
 */
package prirono.client.problem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import prirono.util.xml.XmlNode;

import static org.junit.Assert.*;

/** Problems as the factory builds them, as text, and through XML and back. */
@RunWith(RobolectricTestRunner.class)
public class ProblemTest {

    @Test
    public void factoryProblemsReadAsDebugItemsErrnoAndMessages() {
        // The expected strings show the text shape: optional debug text and a colon, then item ids
        // with any {args}, the errno in parentheses, then message names. For example,
        // unknownProblem has nothing but "(307)".
        assertEquals("refused: connect, ioerr(2400)UserShouldMakePrironoReady, StreamNotAvailable",
                ProblemFactory.connectionFailed("refused").toString());
        assertEquals("java.io.IOException: boom: localerr, protoerr(302)StreamNotAvailable",
                ProblemFactory.fromException(new IOException("boom")).toString());
        assertEquals("mplayer(2603)MediaPlayerErrorServerDied:100,0, StreamNotAvailable", ProblemFactory.mediaServerDied(100, 0).toString());
        assertEquals("playbyosa{a,b}(2402)", ProblemFactory.playByOsa(new String[]{"a", "b"}).toString());
        assertEquals("unknowntype{x}(601)", ProblemFactory.unknownType("x").toString());
        assertEquals("m: (5)ConfigurationErrorSiteOwner, StreamNotAvailable", ProblemFactory.withCode(5, "m").toString());
        assertEquals("(307)", ProblemFactory.unknownProblem.toString());

        Problem stopped = ProblemFactory.userStopped();
        // A user stop has no user-facing message but still maps to HTTP 503.
        assertNull(ProblemFactory.userMessage(stopped));
        assertEquals(503, stopped.getHttpStatus());
        assertEquals("This stream is currently unavailable (2501)", ProblemFactory.userMessage(ProblemFactory.serviceShutdown()));
        // argOr(1, "-") gives the second argument "b"; the version item has no arguments, so argOr
        // falls back to "-", and a missing item id gives null.
        assertEquals("b", ProblemFactory.playByOsa(new String[]{"a", "b"}).findItem("playbyosa").argOr(1, "-"));
        assertEquals("-", ProblemFactory.versionMismatch().findItem("version").argOr(0, "-"));
        assertNull(ProblemFactory.versionMismatch().findItem("mplayer"));
    }

    /**
     * The false flag makes fromNode return null when no problem was written, as the empty case
     * below shows.
     */
    private static Problem roundTrip(Problem problem) {
        XmlNode reply = new XmlNode("reply");
        Problem.writeTo(reply, problem);
        return Problem.fromNode(reply, false);
    }

    @Test
    public void problemsSurviveTheXmlRoundTrip() throws Exception {
        // The debug text carries XML special characters so the round trip also covers their
        // escaping.
        Problem[] problems = {ProblemFactory.connectionFailed("refused <&\"> here"), ProblemFactory.playByOsa(new String[]{"a", "b"}),
                ProblemFactory.retryLater(), ProblemFactory.userStopped()};
        for (Problem problem : problems) {
            Problem back = roundTrip(problem);
            assertEquals(problem.toString(), back.toString());
            assertEquals(problem.errno, back.errno);
            assertEquals(problem.getHttpStatus(), back.getHttpStatus());
            assertEquals(problem.getDebug(), back.getDebug());
            XmlNode again = new XmlNode("reply");
            Problem.writeTo(again, back);
            XmlNode first = new XmlNode("reply");
            Problem.writeTo(first, problem);
            // Writing the read-back problem must yield the same XML as writing the original, so
            // nothing is lost or added on the way.
            assertEquals(first.toString(), again.toString());
        }
        XmlNode reply = new XmlNode("reply");
        Problem.writeTo(reply, ProblemFactory.playByOsa(new String[]{"a"}));
        // Exact form: one problem element with errno and http attributes, a pitem per item and a
        // parg per argument.
        assertEquals("<reply><problem errno=\"2402\" http=\"503\"><pitem problemid=\"playbyosa\"><parg arg=\"a\"/></pitem></problem></reply>",
                reply.toString());

        XmlNode empty = new XmlNode("reply");
        Problem.writeTo(empty, ProblemFactory.unknownProblem);
        // Neither unknownProblem nor null writes anything, leaving the reply empty.
        Problem.writeTo(empty, null);
        assertEquals("<reply/>", empty.toString());
        assertNull(Problem.fromNode(empty, false));
        // With the flag true, an empty reply still yields a problem, with errno 305.
        assertEquals(305, Problem.fromNode(empty, true).errno);

        XmlNode denied = new XmlNode("reply").addChild(new XmlNode("problem").setAttribute("errno", "12")
                .addChild(new XmlNode("pitem").setAttribute("problemid", "admin"))
                .addChild(new XmlNode("pitem").setAttribute("problemid", "geofilter")));
        Problem parsed = Problem.fromNode(denied, false);
        // The status comes from the items: admin plus geofilter gives 403 and the area message,
        // with the errno 12 appended.
        assertEquals(403, parsed.getHttpStatus());
        assertEquals("This stream is not allowed to be viewed in your area (12)", ProblemFactory.userMessage(parsed));
        XmlNode missing = new XmlNode("reply").addChild(new XmlNode("problem")
                .addChild(new XmlNode("pitem").setAttribute("problemid", "link")).addChild(new XmlNode("pitem").setAttribute("problemid", "notfound"))
                .addChild(new XmlNode("pitem").setAttribute("problemid", "admin")));
        // Without any errno attribute, link plus notfound items still give 404.
        assertEquals(404, Problem.fromNode(missing, false).getHttpStatus());

        Problem bad = Problem.fromNode(new XmlNode("reply").addChild(new XmlNode("problem").setAttribute("errno", "x")), false);
        // A non-numeric errno is not thrown; it becomes errno 302, with the parser's message kept
        // in the debug text.
        assertEquals(302, bad.errno);
        assertTrue(bad.getDebug(), bad.getDebug().contains("Bad integer 'x'"));
        // A pitem lacking its problemid is likewise reported as errno 302.
        assertEquals(302, Problem.fromNode(new XmlNode("reply").addChild(new XmlNode("problem").addChild(new XmlNode("pitem"))), false).errno);
    }
}
