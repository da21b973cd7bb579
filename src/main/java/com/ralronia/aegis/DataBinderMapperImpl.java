package com.ralronia.aegis;

import android.util.SparseIntArray;

import s3.a_2;

public class DataBinderMapperImpl extends a_2 {
  /**
   * Shared zero-capacity map; holds no entries.
   */
  private static final SparseIntArray emptyArray = new SparseIntArray(0);
}
