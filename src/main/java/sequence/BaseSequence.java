package sequence;

/**
 * The base of SequenceUtils; it declares nothing.
 */
public abstract class BaseSequence {}
