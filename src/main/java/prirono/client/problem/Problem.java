/*
 * Represents one failure as an error value: a numeric code, optional debug text, a list of
 * ProblemItem ids with arguments, a list of message keys, an optional HTTP status and an optional
 * attached XML node. ProblemFactory builds instances through the package-private mutators, each of
 * which returns this so calls can be chained. parse and fromNode rebuild a problem from a problem
 * element, and writeTo serialises one back. A parsed problem keeps its source node so writing
 * reproduces it unchanged until a mutator clears it. fromRequest and fromConnection recover a
 * Problem carried as the error of a request or connection.
 */
package prirono.client.problem;

import prirono.Connection;
import prirono.ErrorValue;
import prirono.Errors;
import prirono.HttpErrorValue;
import prirono.Logger;
import prirono.Request;
import prirono.collections.util.ObjectList;
import prirono.util.Buffer;
import prirono.util.ByteStrings;
import prirono.util.ConfigParsers;
import prirono.util.FormatException;
import prirono.util.xml.XmlLists;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeView;

public final class Problem implements ErrorValue, HttpErrorValue, prirono.osa2.Problem
  {
  /**
   * Set only in parse, from a copy of the attached child, and written back inside an attached
   * element; no mutator sets it, so problems built by ProblemFactory never carry one.
   */
  private XmlNodeView attachment;
  final ObjectList items;
  final ObjectList messages;
  public final int errno;
  /**
   * -1 means no status was given; getHttpStatus then derives one from the items.
   */
  public final int httpStatus;
  String debug;
  /**
   * While this is set, writing the problem copies this node as it is. Every mutator that changes
   * debug, items or messages clears it.
   */
  XmlNodeView parsedNode;

  Problem(int code)
    {
    items = new ObjectList();
    messages = new ObjectList();
    errno = code;
    httpStatus = -1;
    }

  /**
   * Builds the text from the debug text followed by a colon, the joined item strings, the code in
   * brackets when it is not zero, then the joined messages.
   */
  public String toString()
    {
    var buf = new Buffer();

    if (debug != null)
      buf.append(debug+": ");

    buf.append(ByteStrings.join(items));

    if (errno != 0)
      buf.append("(" + errno + ")");

    buf.append(ByteStrings.join(messages));

    return "" + buf;
    }

  private Problem(int errno, ObjectList problems, ObjectList messages, String debug, 
      XmlNodeView parsedNode, int httpStatus)
    {
    this.items = problems;
    this.errno = errno;
    this.messages = messages;
    this.debug = debug;
    this.parsedNode = parsedNode;
    this.httpStatus = httpStatus;
    }

  /**
   * Linear search in insertion order, so with duplicate ids only the first matching item is ever
   * returned; null means no match.
   */
  public ProblemItem findItem(String id) 
    {
    for (var iter = items.elements(); iter.hasNext() ;) 
      {
      var pi = (ProblemItem)iter.next();
      
      if (pi.problemId.equals(id)) 
        return pi;
    }

    return null;
  }

  public static void writeTo(XmlNode parent, Problem problem)
    {
    // The shared unknown problem is never written out
    if (problem == null || problem == ProblemFactory.unknownProblem)
      return;
    
    parent.addChild(problem.toXmlNode());
    }

  /**
   * The http attribute always receives getHttpStatus, so a status derived from the items is
   * written out explicitly and parse later reads it back as a stored httpStatus instead of
   * deriving it again.
   */
  private XmlNode toXmlNode() 
    {
    if (parsedNode != null) 
      return XmlNode.copyOf(parsedNode, true);

    var problem = new XmlNode("problem");

    if (debug != null)
      problem.setAttribute("debug", debug);

    if (errno != 0)
      problem.setAttribute("errno", ""+errno);

    problem.setAttribute("http", ""+getHttpStatus());

    if (!messages.isEmpty()) 
      problem.setAttribute("msgs", messagesText());

    problem.addChild(XmlLists.toNodes(items));

    if (attachment != null)
      problem.addChild(new XmlNode("attached").addChild(attachment));

    return problem;
    }

  // The parsed XML no longer matches once the problem is changed
  private void clearParsedNode() {
    if (parsedNode != null) { 
      Logger.log("Parsed problem modified", 5, "problem");
      parsedNode = null;
    }
  }

  public static Problem fromRequest(Request req)
    {
    return fromRequest(req, false);
    }

  /**
   * A Problem found inside the unwrapped error is returned as is; otherwise loud turns the raw
   * error into a task-failure problem, and quiet callers get null.
   */
  public static Problem fromRequest(Request req, boolean loud) 
    {
    var errObj = Errors.unwrap(req.getError());

    if (errObj instanceof Problem)
      return (Problem)errObj;

    if (loud)
      return ProblemFactory.fromTaskFailure(req.getError(), null);

    return null;
    }

  public static Problem fromConnection(Connection con, boolean loud) 
    {
    var errObj = Errors.unwrap(con.getError());

    if (errObj instanceof Problem) 
      return (Problem)errObj;

    // Unlike fromRequest, this passes the connection's top-level task so that task is named in the
    // logged description.
    if (loud)
      return ProblemFactory.fromTaskFailure(con.getError(), con.getTask().getTopLevelTask());

    return null;
    }

  /**
   * Joins the messages with commas for the msgs attribute, which parse splits on commas.
   */
  private String messagesText() 
    {
    var sb = new Buffer();

    for (int i=0; i<messages.size(); i++) {
      if (i != 0) sb.append(",");
      sb.appendObject(messages.get(i));
    }

    return sb.toString();
  }

  /**
   * A missing problem child means retry-later when forgiving and null otherwise. A malformed child
   * becomes a protocol-failure problem carrying the exception text, so null comes back only in the
   * non-forgiving missing case.
   */
  public static Problem fromNode(XmlNode parent, boolean forgiving) {
    var pnode = parent.findChild("problem", null);

    if (pnode == null)
      return forgiving ? ProblemFactory.retryLater() : null;
    
    try {
      return parse(pnode);
    } catch (FormatException ex) {
      return ProblemFactory.protocolFailure(""+ex);
    }
  }

  public static Problem parse(XmlNodeView node) throws FormatException
    {
    node.expectName("problem");

    var debug = node.getAttribute("debug", null);
    // Absent errno and http fall back to 0 and -1, the values toString, toXmlNode and
    // getHttpStatus treat as unset.
    var errno = ConfigParsers.getIntIfPresent(node, "errno", 0);
    var http = ConfigParsers.getIntIfPresent(node, "http", -1);
    ObjectList problems = new ObjectList();

    for (var iter = node.getChildren("pitem").elements(); iter.hasNext() ;) 
      problems.add(ProblemItem.parse((XmlNodeView)iter.next()));

    ObjectList messages = new ObjectList();

    String msgs = node.getAttribute("msgs", null);

    if (msgs != null)
      messages.addAll(ByteStrings.split(msgs, ',', false));

    // The node itself becomes parsedNode, so a later writeTo copies it as it stands.
    var problem = new Problem(errno, problems, messages, debug, node, http);

    var attached = node.getChild("attached", null);

    if (attached != null)
      problem.attachment = attached.copy();

    return problem;
    }

  /**
   * Logs the current toString, so items or messages added after this call are not in the log line.
   */
  Problem logConstructed(int severity)
    {
    Logger.log("Constructed problem " + this, severity, "problem");

    return this;
    }

  Problem logConstructed(Object source, int severity)
    {
    Logger.log(source, "Constructed problem " + this, severity, "problem");

    return this;
    }

  Problem addMessage(String message)
    {
    messages.add(message);

    clearParsedNode();

    return this;
    }

  @Override
  public int getTypeId() {
    return 40099;
  }

  @Override
  public Object getValue() {
    return this;
  }

  /**
   * Replaces any earlier debug text, logging the old and new values first; the new text is the
   * throwable's string form.
   */
  Problem setCause(Throwable thr)
    {
    if (debug != null) 
      Logger.log("Debug message " + debug + " replaced with " + thr, 
               10, "problem");

    debug = ""+thr;

    clearParsedNode();

    return this;
    }

  Problem setDebug(String txt)
    {
    if (debug != null) 
      Logger.log("Debug message " + debug + " replaced with " + txt, 
               10, "problem");

    debug = txt;

    clearParsedNode();

    return this;
    }

  public String getDebug() 
    {
    return debug;
    }

  public boolean hasItem(String id)
    {
    return findItem(id) != null;
    }

  Problem addItem(String id) 
    {
    items.append(new ProblemItem(id, null));
    clearParsedNode();
    return this;
    }

  Problem addItem(String id, String args[])
    {
    items.append(new ProblemItem(id, args));
    clearParsedNode();
    return this;
    }

  Problem addItem(String id, String arg)
    {
    items.append(new ProblemItem(id, new String[] { arg }));
    clearParsedNode();
    return this;
    }

  /**
   * Only logs the problem at severity 15 and returns it; nothing on the problem records the mark.
   */
  Problem markServerError() 
    {
    logConstructed(15);
    return this;
    }

  @Override
  public int getHttpStatus()
    {
    // When unset, ProblemFactory.httpStatusOf maps the items to 404, 403 or 503.
    if (httpStatus != -1)
      return httpStatus;

    return ProblemFactory.httpStatusOf(this);
    }

  public XmlNodeView getAttached() {
    return attachment;
  } 
  }
