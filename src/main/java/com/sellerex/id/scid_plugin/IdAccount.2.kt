package com.sellerex.id.scid_plugin

import android.os.Parcel
import android.os.Parcelable

/**
 * Builds a Parcelable.Creator from a read lambda; newArray returns null-filled arrays of the
 * requested size.
 */
inline fun <reified T> parcelableCreator(noinline create: (Parcel) -> T): Parcelable.Creator<T> {
  return object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = create(source)
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
  }
}
