/*
 * Holds one item of a problem, an id plus optional string arguments, and converts it to and from a
 * pitem element with a problemid attribute and one parg child per argument.
 */
package prirono.client.problem;

import prirono.collections.util.Collection;
import prirono.util.Buffer;
import prirono.util.FormatException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeView;
import prirono.util.xml.XmlSerializable;

public final class ProblemItem implements XmlSerializable
  {
  public final String problemId;
  public final String[] args;

  @Override
  public XmlNode toXml() 
    {
    XmlNode pitem;
    pitem = new XmlNode("pitem");
    pitem.setAttribute("problemid", problemId);

    if (args != null) {
      for (int i=0; i<args.length; i++) 
        pitem.addChild(new XmlNode("parg").setAttribute("arg", args[i]));
    }

    return pitem;
    }

  public ProblemItem(String problemId, String[] args)
    {
    this.problemId = problemId;
    this.args = args;
    }

  public String toString()
    {
    var buf = new Buffer();
    buf.append(problemId);

    if (args != null) {
      buf.append("{");

      for (int i=0; i<args.length; i++) {
        if (i != 0) buf.append(",");

        buf.append(args[i]);
      }

      buf.append("}");
    }

    return "" + buf;
    }

  /**
   * Returns def when there are no arguments or n is past the end; n must not be negative.
   */
  public String argOr(int n, String def) 
    {
    if (args == null || n >= args.length)
      return def;

    return args[n];
    }

  public static ProblemItem parse(XmlNodeView node) throws FormatException
    {
    node.expectName("pitem");

    Collection pargs = node.getChildren("parg");
    String[] args;

    // With no parg children args stays null, so an item written with an empty array is read back
    // with null arguments.
    if (!pargs.isEmpty()) {
      args = new String[pargs.size()];
      var iter = pargs.iterator();

      for (int i=0; i<args.length; i++)
        args[i] = ((XmlNodeView)iter.next()).getAttribute("arg");
    } else {
      args = null;
    }

    return new ProblemItem(node.getAttribute("problemid"), args);
    }
  }
