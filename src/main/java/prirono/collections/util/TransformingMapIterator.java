package prirono.collections.util;

/**
 * source and entries are the same iterator. Keys pass through unchanged, because transform is
 * final here.
 */
public class TransformingMapIterator extends TransformingIterator implements MMapIterator {

	/**
	 * The underlying delegate that provides access to the values.
	 */
	protected final MMapIterator entries;
	
	@Override
  public final Object nextValue() {
		// Values go through transformValue, both when advancing and when read again.
		return transformValue(entries.nextValue());
	}
	
	/**
	 * The value is transformed using this transformer. This allows for
	 * on-the-fly modification of values. By default it returns exactly the same
	 * as the input. 
	 * 
	 * @param value The value to transform.
	 * 
	 * @return The transformed value.
	 */
	protected Object transformValue(Object value){
		return value;
	}

	@Override
  public final Object getValue() {
		return transformValue(entries.getValue());
	}

	@Override
  protected final Object transform(Object value) {
		return value;
	}
		
	/**
	 * Creates a new map iterator given another. 
	 * 
	 * @param entries The map iterator backing.
	 */
	public TransformingMapIterator(MMapIterator entries) {
		super(entries);
		this.entries = entries;
	}
}
