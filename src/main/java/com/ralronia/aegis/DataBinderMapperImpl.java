/*
 * Extends the data binding mapper base class and holds only a shared empty SparseIntArray.
 */
package com.ralronia.aegis;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray emptyArray = new SparseIntArray(0);
}
