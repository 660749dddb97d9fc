/*
 * Wraps an error reported through an invoker function: the constructor asks the invoker once for a
 * SparseArray of values, and getCode and getMsg read fixed keys from that snapshot.
 */
package com.adsdk.interaction;

import android.util.SparseArray;

import com.bykv.vk.openvk.api.proto.ValueSet;

import java.util.function.Function;

import adapi.AdError;

import com.adsdk.annotation.SdkVersion;
import com.adsdk.values.ValueSetFactory;

@SdkVersion(value = {0, 1, 12, 37})
public class AdErrorInfo extends AdError {
   // Stays EMPTY_VALUES when the invoker's answer is not a SparseArray, so getCode and getMsg then
   // read from the empty set.
   public ValueSet values = ValueSetFactory.EMPTY_VALUES;
   public final Function<SparseArray<Object>, Object> invoker;
    public AdErrorInfo(Function<SparseArray<Object>, Object> invoker){
        if (invoker == null){
            this.invoker = ValueSetFactory.DEFAULT_INVOKER;
        } else {
            this.invoker = invoker;
        }
        // -99999987 carries the call id, -99999985 the expected result type
        SparseArray<Object> requestValues = new SparseArray<>();
        // Sends call id -99999986 and asks for a SparseArray back; a null invoker has already been
        // replaced by DEFAULT_INVOKER.
        requestValues.put(-99999987, -99999986);
        requestValues.put(-99999985, SparseArray.class);
        Object result = this.invoker.apply(requestValues);
        if (result instanceof SparseArray){
            @SuppressWarnings("unchecked")
            SparseArray<Object> javaResult = (SparseArray<Object>)result;
            this.values = ValueSetFactory.from(javaResult).build();
        }
    }

    @Override
    public int getCode() {
        return this.values.intValue(263001);
    }

    @Override
    public String getMsg() {
        return this.values.stringValue(263002);
    }
}
