package com.google.android.gms.internal.play_billing;

/** BaseSequence's superclass; it declares nothing. */
public abstract class t1_2 {}
