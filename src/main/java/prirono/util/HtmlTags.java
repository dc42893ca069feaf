package prirono.util;

/**
 * Partial, basic knowledge of HTML tags and attributes.  	
 * Tests are case-sensitive except where otherwise noted. 
 * Parameters must not be null. Intended for identity
 * comparisons.
 * 
 * 
 */
public final  class HtmlTags {
	
	/**
	 * Test if a tag is a block-level tag. An example of a
	 * block-level tag is the &lt;p>. A block-level tag is not
	 * a void tag (tag that has no body) or an inline tag.
	 * Currently comparison is done on strings that begin
	 * with lower case.
	 */
	public static boolean isBlockTag(String tag) {
		// Uses == on strings, so only the same instance matches, such as another literal or an
		// interned string. An equal string built at runtime gives false.
		return 
				(tag == "p") ||
				(tag == "pre") ||
				(tag == "h1") ||
				(tag == "h2") ||
				(tag == "h3") ||
				(tag == "h4") ||
				(tag == "h5") ||
				(tag == "h6") ||
				(tag == "address") ||
				(tag == "legend") ||
				(tag == "fieldset");
	}
	
	/**
	 * Test if a tag is an in-line tag, such as &lt;b>.
	 * Currently comparison is done on strings that begin
	 * with lower case. The notion of void tags is
	 * broadened here: inline-tags also includes 
	 * &lt;img>, &lt;br>, &lt;input> and &lt;param>.
	 * This means that block-level tags cannot be an
	 * inline tag and vice-versa.
	 */
	public static boolean isInlineTag(String tag) {
		// img, br, input and param also pass isVoidTag, so a tag can be both inline and void.
		return 
				(tag == "tt") ||
				(tag == "i") ||
				(tag == "b") ||
				(tag == "big") ||
				(tag == "small") ||
				(tag == "em") ||
				(tag == "strong") ||
				(tag == "dfn") ||
				(tag == "code") ||
				(tag == "samp") ||
				(tag == "kbd") ||
				(tag == "var") ||
				(tag == "cite") ||
				(tag == "abbr") ||
				(tag == "acronym") ||
				(tag == "q") ||
				(tag == "sub") ||
				(tag == "sup") ||
				(tag == "span") ||
				(tag == "bdo") ||
				(tag == "a") ||
				(tag == "object") ||
				(tag == "script") ||
				(tag == "map") ||
				(tag == "textarea") ||
				(tag == "label") ||
				(tag == "button") ||
				(tag == "img") ||
				(tag == "br") ||
				(tag == "input") ||
				(tag == "param");
	}
	
	/**
	 * Test if a tag is for a void element.
	 * Currently comparison is done on strings that begin
	 * with lower case.
	 */
	public static boolean isVoidTag(String tag) {
		// hr, area, link, col, base and meta are void here but neither block nor inline.
		return 
				(tag == "img") ||
				(tag == "br") ||
				(tag == "hr") ||
				(tag == "input") ||
				(tag == "param") ||
				(tag == "area") ||
				(tag == "link") ||
				(tag == "col") ||
				(tag == "base") ||
				(tag == "meta");
	}
}
