/*
 * Builds each kind of Problem the client reports: most builder methods create a Problem with a
 * fixed numeric code, while withCode takes the code from the caller. Each then chains any items,
 * debug text and message keys and returns the problem. Item ids drive the two mapping methods:
 * httpStatusOf, which Problem.getHttpStatus uses when no status was stored, and userMessage, which
 * picks a sentence for the viewer. The media methods append their what and extra numbers to the
 * message key after a colon. Several methods log through logConstructed or markServerError, and
 * where that call sits in the chain decides which items and messages appear in the log line.
 */
package prirono.client.problem;

import prirono.ClientConstants;
import prirono.Errors;
import prirono.ProtocolConstants;
import prirono.util.Buffer;

public final class ProblemFactory 
    implements ClientConstants, ProtocolConstants
  {
  /**
   * A single shared instance with code 307 and no items, debug text or messages; Problem.writeTo
   * recognises it by identity.
   */
  public static final Problem unknownProblem = new Problem(307);
  
  public static Problem withCode(int code, String msg)
    {
    return new Problem(code).setDebug(msg)
                             .addMessage("ConfigurationErrorSiteOwner")
                                     .addMessage("StreamNotAvailable");
    }

  public static Problem connectionFailed(String msg)
    {
    return new Problem(2400).addItem("connect")
                             .addItem("ioerr")
                             .setDebug(msg)
                             .addMessage("UserShouldMakePrironoReady")
                             .addMessage("StreamNotAvailable");
    }

  public static Problem protocolError(String msg)
    {
    return new Problem(2407).addItem("protoerr")
                             .setDebug(msg)
                             .addMessage("StreamNotAvailable");
    }

  /**
   * The description of task, plus the top-level task when given, is passed to the log only as its
   * source. The problem itself gets no debug text, so its toString shows just the items, code 306
   * and the message.
   */
  public static Problem fromTaskFailure(Object task, Object toptask)
    {
    var buf = new Buffer();
    Errors.describe(buf, task, "\n");

    if (toptask != null)
      buf.append("\ntop-level task is ").appendObject(toptask);

    return new Problem(306).addItem("localerr").addItem("interr")
                            .addMessage("StreamNotAvailable")
                            .logConstructed(buf, 5);
    }

  /**
   * The throwable becomes the debug text through setCause and is also passed as the log source.
   */
  public static Problem fromException(Throwable exc)
    {
    return new Problem(302).addItem("localerr").addItem("protoerr")
                            .setCause(exc)
                            .addMessage("StreamNotAvailable")
                            .logConstructed(exc, 138);
    }

  /**
   * Logs before adding its message, so the log line lacks StreamNotAvailable; internalFailure logs
   * after adding it and includes it.
   */
  public static Problem internalError(String text)
    {
    return new Problem(2409).addItem("localerr").addItem("interr")
                            .setDebug(text)
                            .logConstructed(5)
                            .addMessage("StreamNotAvailable");
    }

  public static Problem internalFailure(String text)
    {
    return new Problem(301).addItem("localerr").addItem("interr")
                            .setDebug(text)
                            .addMessage("StreamNotAvailable")
                            .logConstructed(5);
    }

  /**
   * Checks run in order: link together with notfound gives 404, then admin gives 403, and anything
   * else gives 503. For example, connectionFailed has connect and ioerr, so its status is 503, and
   * a parsed problem with admin and notfound but no link gets 403.
   */
  public static int httpStatusOf(Problem problem)
    {
    if (problem.hasItem("link") && problem.hasItem("notfound"))
      return 404;

    if (problem.hasItem("admin"))
      return 403;
    
    return 503;
    }

  /**
   * Returns null for problems marked normal, such as userStopped. An admin item gives the area
   * sentence with geofilter or the permission sentence without it, and anything else gives the
   * unavailable sentence. Each sentence ends with the code in brackets, for example (2603) for
   * mediaServerDied.
   */
  public static String userMessage(Problem problem)
    {
    if (problem.hasItem("normal"))
      return null;

    if (problem.hasItem("admin")) {		
      if (problem.hasItem("geofilter"))
        return "This stream is not allowed to be viewed in your area (" 
          + problem.errno + ")";

      return "You do not have permission to view this stream (" 
        + problem.errno + ")";
    }

    return "This stream is currently unavailable (" + problem.errno + ")";
    }

  public static Problem parseFailed(String msg) 
    {
    return new Problem(2410).addItem("connect")
                            .addItem("parseerr")
                            .setDebug(msg)
                            .addMessage("ConfigurationErrorSiteOwner")
                            .addMessage("StreamNotAvailable");
    }

  public static Problem versionMismatch() 
    {
    return new Problem(2401).addItem("version")
                            .addMessage("StreamNotAvailable");
    }

  /**
   * what and extra are joined with a comma after the key, so mediaServerDied(1, 2) adds the
   * message MediaPlayerErrorServerDied:1,2.
   */
  public static Problem mediaServerDied(int what, int extra) 
    {
    return new Problem(2603).addItem("mplayer")
                            .addMessage("MediaPlayerErrorServerDied:"+ 
                                    what + "," + extra)
                            .addMessage("StreamNotAvailable")
                            .markServerError();
    }

  public static Problem protocolRejected(String msg) 
    {
    return new Problem(2406).addItem("protoerr")
                            .setDebug(msg)
                            .addMessage("StreamNotAvailable");
    }

  public static Problem mediaIoError(int what, int extra) 
    {
    return new Problem(2606).addItem("mplayer")
                            .addMessage("MediaPlayerErrorIO:"+ what + "," + 
                                    extra)
                            .addMessage("StreamNotAvailable")
                            .markServerError();
    }

  public static Problem mediaNotProgressive(int what, int extra) 
    {
    return new Problem(2602).addItem("mplayer")
                            .addMessage("MediaPlayerErrorNotValidForProgressivePlayback:"
                                    + what + "," + extra)
                            .addMessage("StreamNotAvailable")
                            .markServerError();
    }

  /**
   * Shares code 2501 and both items with serviceShutdown; only the message, which names arch,
   * tells the two apart.
   */
  public static Problem unsupportedArchitecture(String arch) 
    {
    return new Problem(2501).addItem("service").addItem("shutdown")
                            .addMessage("UnsupportedArchitecture:" + arch)
                            .addMessage("StreamNotAvailable")
                            .markServerError();
    }

  /**
   * The normal item makes userMessage return null.
   */
  public static Problem userStopped() 
    {
    return new Problem(2408).addItem("userstop").addItem("normal");
    }

  public static Problem serviceShutdown() 
    {
    return new Problem(2501).addItem("service").addItem("shutdown")
                            .addMessage("ServiceShutdown")
                            .addMessage("StreamNotAvailable")
                            .markServerError();
    }

  /**
   * Same code and items as fromException, but the debug text is msg; Problem.fromNode uses this
   * for malformed XML.
   */
  public static Problem protocolFailure(String msg) 
    {
    return new Problem(302)
            .addItem("localerr").addItem("protoerr")
                    .setDebug(msg).addMessage("StreamNotAvailable")
                    .logConstructed(138);
    }

  public static Problem serviceConnectFailed()
    {
    return new Problem(2502).addItem("service").addItem("conn")
                            .addMessage("ErrorStartingService")
                            .addMessage("StreamNotAvailable")
                            .markServerError();
    }

  public static Problem mediaUnknownError(int what, int extra) 
    {
    return new Problem(2601).addItem("mplayer")
                            .addMessage("MediaPlayerErrorUnknown:"
                                    +what + "," + extra)
                            .addMessage("StreamNotAvailable")
                            .markServerError();
    }

  public static Problem mediaMalformed(int what, int extra) 
    {
    return new Problem(2605).addItem("mplayer")
                            .addMessage("MediaPlayerErrorMalformed:"
                                    + what + "," + extra)
                            .addMessage("StreamNotAvailable")
                            .markServerError();
    }

  public static Problem mediaTimedOut(int what, int extra) 
    {
    return new Problem(2607).addItem("mplayer")
                            .addMessage("MediaPlayerErrorTimedOut:"
                                    + what + "," + extra)
      .addMessage("StreamNotAvailable")
      .markServerError();
    }

  public static Problem mediaError(int what, int extra) 
    {
    return new Problem(2600)
      .addItem("mplayer")
      .addMessage("MediaPlayerError:" + what + "," + extra)
      .addMessage("StreamNotAvailable")
      .markServerError();
    }

  public static Problem mediaUnsupported(int what, int extra) 
    {
    return new Problem(2604)
      .addItem("mplayer")
      .addMessage("MediaPlayerErrorUnsupported:" + what + "," + extra)
      .addMessage("StreamNotAvailable")
      .markServerError();
    }

  /**
   * msg is wrapped in a one-element argument array, so the item has one argument even when msg is
   * null.
   */
  public static Problem unknownType(String msg) 
    {
    return new Problem(601)
      .addItem("unknowntype", msg)
      .markServerError();
    }

  /**
   * Code 305 with a retry item; Problem.fromNode returns this in forgiving mode when no problem
   * element is present.
   */
  public static Problem retryLater() 
    {
    return new Problem(305)
                            .addItem("localerr").addItem("protoerr")
                            .addItem("retry")
                            .addMessage("StreamNotAvailable")
                            .logConstructed(138);
    }

  /**
   * args becomes the item's arguments as passed; null gives an item without arguments.
   */
  public static Problem playByOsa(String[] args) 
    {
    return new Problem(2402).addItem("playbyosa", args);
    }

  public static Problem serviceBindFailed() 
    {
    return new Problem(2500).addItem("service").addItem("bind")
                            .addMessage("ErrorStartingService")
                            .addMessage("StreamNotAvailable")
                            .markServerError();
    }
  }
