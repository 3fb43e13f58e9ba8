package sequence;

import com.google.android.gms.internal.play_billing.t1_2;

/**
 * Declares nothing of its own; every member comes from the superclass.
 */
public abstract class BaseSequence extends t1_2 {}
