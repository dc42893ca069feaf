package prirono.collections.util;

/**
 * An iterator that passes the elements of another iterator through
 * {@link #transform(Object)}. By default the elements are returned
 * unchanged; subclasses can override {@link #transform(Object)}.
 */
public class TransformingIterator implements MIterator {

	/**
	 * The source iterator
	 */
	protected final MIterator source;
		
	/**
	 * Only transform can be changed by subclasses. The rest delegate to source.
	 */
	@Override
  public final Object nextKey() {
		return transform(source.nextKey());
	}

	@Override
  public final int count() {
		return source.count();
	}

	@Override
  public final boolean hasNext() {
		return source.hasNext();
	}

	@Override
  public final Object remove() {
		// The removed element also passes through transform.
		return transform(source.remove());
	}
	
	/**
	 * Performs the transforming operation. This by default returns the input
	 * allowing ones to build a very trivial instance.
	 * 
	 * @param value The value to transform
	 * 
	 * @return The transformed value.
	 */
	protected Object transform(Object value) {
		return value;
	}

	/**
	 * Creates a new iterator proxy.
	 * 
	 * @param source The source being proxied.
	 */
	public TransformingIterator(MIterator source) {
		super();
		this.source = source;
	}

}
