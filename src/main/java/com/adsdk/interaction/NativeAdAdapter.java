/*
 * Exposes a native feed ad through one invoker function that takes a SparseArray and returns an
 * Object. Action methods build a request with the call id under -99999987, the expected result
 * type under -99999985 and the arguments under keys 0, 1, 2 in parameter order, wrapping caller
 * listeners and extras in adapter objects before sending. Getters instead read the ValueSet
 * fetched once by the constructor, so they return what that snapshot held rather than asking the
 * invoker again. Object-valued results pass through ObjectConverter.convert and are wrapped in the
 * matching Impl class.
 */
package com.adsdk.interaction;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.bykv.vk.openvk.api.proto.ValueSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import adapi.AppComplianceInfo;
import adapi.AppDownloadListener;
import adapi.AdInteractionListener;
import adapi.DislikeDialogSource;
import adapi.DislikeInfo;
import adapi.DownloadStatusController;
import adapi.NativeFeedImage;
import adapi.NativeFeedInteraction;
import adapi.DislikeDialog;

import extras.AdExtras;

import mediation.MediationManager;

import com.adsdk.annotation.SdkVersion;
import com.adsdk.dislike.DislikeCallbackAdapter;
import com.adsdk.extra.ExtrasAdapter;
import com.adsdk.feed.EasyPlayListenerAdapter;
import com.adsdk.feed.InteractionListenerAdapter;
import com.adsdk.feed.RenderListenerAdapter;
import com.adsdk.listener.AdInteractionListenerAdapter;
import com.adsdk.listener.DownloadListenerAdapter;
import com.adsdk.mediation.MediationManagerImpl;
import com.adsdk.values.ValueSetFactory;

@SdkVersion(value = {0, 1, 12, 250})
public class NativeAdAdapter implements NativeFeedInteraction{
   // Snapshot read by the getters; left as EMPTY_VALUES when the constructor's request does not
   // return a SparseArray.
   public ValueSet values = ValueSetFactory.EMPTY_VALUES;
   // Receives the requests built by the action methods; never null after construction, since a
   // null argument is replaced by DEFAULT_INVOKER.
   public final Function<SparseArray<Object>, Object> invoker;

    public DislikeDialog getDislikeDialog(Activity param0) {
        // The capacity is only a sizing hint; SparseArray grows if more keys are put.
        SparseArray<Object> javaValues = new SparseArray<Object>(3) ;
        javaValues.put(-99999987, 140101);
        javaValues.put(-99999985, Function.class);
        javaValues.put(0, param0);
        // Asks for a Function result with call 140101 and the activity at key 0, then converts it
        // and wraps it as a DislikeDialogImpl; a new dialog wrapper is built on each call, not
        // cached.
        return new DislikeDialogImpl(ObjectConverter.convert(invoker.apply(javaValues)));
    }

    // Fullest registration form, call 140117: activity at key 0, container at 1, the three view
    // lists at 2 to 4, the wrapped listener at 5 and the wrapped extras at 6.
    public void registerViewForInteraction(Activity param0, ViewGroup param1, List<View> param2, List<View> param3, List<View> param4, NativeFeedInteractionListener param5, AdExtras param6) {
        SparseArray<Object> javaValues = new SparseArray<Object>(9) ;
        javaValues.put(-99999987, 140117);
        javaValues.put(-99999985, Void.class);
        javaValues.put(0, param0);
        javaValues.put(1, param1);
        javaValues.put(2, param2);
        javaValues.put(3, param3);
        javaValues.put(4, param4);
        javaValues.put(5, new InteractionListenerAdapter(param5));
        javaValues.put(6, new ExtrasAdapter(param6));
        invoker.apply(javaValues);
    }

    public DislikeDialog getDislikeDialog(DislikeDialogSource param0) {
        SparseArray<Object> javaValues = new SparseArray<Object>(4) ;
        javaValues.put(-99999987, 140102);
        javaValues.put(-99999985, Object.class);
        javaValues.put(0, param0);
        throw new NullPointerException();
    }

    // Call 140103 with the container at key 0, a single view at 1 and the wrapped listener at 2;
    // the overloads differ only in call id and in how many keys come before the listener.
    public void registerViewForInteraction(ViewGroup param0, View param1, NativeFeedInteractionListener param2) {
        SparseArray<Object> javaValues = new SparseArray<Object>(5) ;
        javaValues.put(-99999987, 140103);
        javaValues.put(-99999985, Void.class);
        javaValues.put(0, param0);
        javaValues.put(1, param1);
        javaValues.put(2, new InteractionListenerAdapter(param2));
        invoker.apply(javaValues);
    }

    // Call 140105: container, two view lists and one view at keys 0 to 3, listener at 4.
    public void registerViewForInteraction(ViewGroup param0, List<View> param1, List<View> param2, View param3, NativeFeedInteractionListener param4) {
        SparseArray<Object> javaValues = new SparseArray<Object>(7) ;
        javaValues.put(-99999987, 140105);
        javaValues.put(-99999985, Void.class);
        javaValues.put(0, param0);
        javaValues.put(1, param1);
        javaValues.put(2, param2);
        javaValues.put(3, param3);
        javaValues.put(4, new InteractionListenerAdapter(param4));
        invoker.apply(javaValues);
    }

    // Call 140106: container, three view lists and one view at keys 0 to 4, listener at 5.
    public void registerViewForInteraction(ViewGroup param0, List<View> param1, List<View> param2, List<View> param3, View param4, NativeFeedInteractionListener param5) {
        SparseArray<Object> javaValues = new SparseArray<Object>(8) ;
        javaValues.put(-99999987, 140106);
        javaValues.put(-99999985, Void.class);
        javaValues.put(0, param0);
        javaValues.put(1, param1);
        javaValues.put(2, param2);
        javaValues.put(3, param3);
        javaValues.put(4, param4);
        javaValues.put(5, new InteractionListenerAdapter(param5));
        invoker.apply(javaValues);
    }

    // Call 140107: container, four view lists and one view at keys 0 to 5, listener at 6, hence
    // capacity 9 for seven arguments plus the two header keys.
    @Override
    public void registerViewForInteraction(ViewGroup param0, List<View> param1, List<View> param2, List<View> param3, List<View> param4, View param5, NativeFeedInteractionListener param6) {
        SparseArray<Object> javaValues = new SparseArray<Object>(9) ;
        javaValues.put(-99999987, 140107);
        javaValues.put(-99999985, Void.class);
        javaValues.put(0, param0);
        javaValues.put(1, param1);
        javaValues.put(2, param2);
        javaValues.put(3, param3);
        javaValues.put(4, param4);
        javaValues.put(5, param5);
        javaValues.put(6, new InteractionListenerAdapter(param6));
        invoker.apply(javaValues);
    }

    // Call 140104: container and two view lists at keys 0 to 2, listener at 3.
    public void registerViewForInteraction(ViewGroup param0, List<View> param1, List<View> param2, NativeFeedInteractionListener param3) {
        SparseArray<Object> javaValues = new SparseArray<Object>(6) ;
        javaValues.put(-99999987, 140104);
        javaValues.put(-99999985, Void.class);
        javaValues.put(0, param0);
        javaValues.put(1, param1);
        javaValues.put(2, param2);
        javaValues.put(3, new InteractionListenerAdapter(param3));
        invoker.apply(javaValues);
    }

    public NativeAdAdapter(Function<SparseArray<Object>, Object> invoker){
        if (invoker == null){
            this.invoker = ValueSetFactory.DEFAULT_INVOKER;
        } else {
            this.invoker = invoker;
        }
        // -99999987 carries the call id, -99999985 the expected result type
        SparseArray<Object> requestValues = new SparseArray<>();
        requestValues.put(-99999987, -99999986);
        requestValues.put(-99999985, SparseArray.class);
        Object result = this.invoker.apply(requestValues);
        // Any other result, including null, leaves values as EMPTY_VALUES instead of failing
        // construction.
        if (result instanceof SparseArray){
            @SuppressWarnings("unchecked")
            SparseArray<Object> javaResult = (SparseArray<Object>)result;
            this.values = ValueSetFactory.from(javaResult).build();
        }
    }

    @Override
    public void destroy() {
        // Call 140114 sends no arguments and expects no result; the values snapshot is left as it
        // was, so the getters still answer after destroy.
        SparseArray<Object> javaValues = new SparseArray<Object>(2) ;
        javaValues.put(-99999987, 140114);
        javaValues.put(-99999985, Void.class);
        this.invoker.apply(javaValues);
    }

    @Override
    public Bitmap getAdLogo() {
        // Getters read fixed keys of the snapshot, for example the logo under 140002 and the ad
        // view under 140016, as typed objects.
        return this.values.objectValue(140002, Bitmap.class);
    }

    @Override
    public View getAdView() {
        return this.values.objectValue(140016, View.class);
    }

    public int getAppCommentNum() {
        return this.values.intValue(140006);
    }

    @Override
    public int getAppScore() {
        return this.values.intValue(140005);
    }

    @Override
    public int getAppSize() {
        return this.values.intValue(140007);
    }

    public String getButtonText() {
        return this.values.stringValue(140018);
    }

    @Override
    public AppComplianceInfo getComplianceInfo() {
        // The raw object under 140014 is converted and wrapped afresh on each call, so two calls
        // return different ComplianceInfoImpl instances.
        return new ComplianceInfoImpl(ObjectConverter.convert(this.values.objectValue(140014, Object.class)));
    }

    @Override
    public String getDescription() {
        return this.values.stringValue(140004);
    }

    public DislikeInfo getDislikeInfo() {
        return new DislikeInfoImpl(ObjectConverter.convert(this.values.objectValue(140013, Object.class)));
    }

    public DownloadStatusController getDownloadStatusController() {
        return new DownloadStatusControllerImpl(ObjectConverter.convert(this.values.objectValue(140015, Object.class)));
    }

    @Override
    public NativeFeedImage getIcon() {
        return new ImageImpl(ObjectConverter.convert(this.values.objectValue(140009, Object.class)));
    }

    @Override
    public List<NativeFeedImage> getImageList() {
        // A missing list under 140010 becomes an empty list, so callers get an empty result rather
        // than null.
        List<Object> javalist = (List<Object>)this.values.objectValue(140010, List.class);
        if (javalist == null){
            javalist = new ArrayList<>(0);
        }
        List<NativeFeedImage> resultList = new ArrayList<>();
        // Each raw element is converted and wrapped as an ImageImpl, keeping the order of the
        // stored list; two stored images give a list of two wrappers.
        for(Object obj : javalist){
            resultList.add(new ImageImpl(ObjectConverter.convert(obj)));
        }
        return resultList;
    }

    @Override
    public int getImageMode() {
        return this.values.intValue(140012);
    }

    @Override
    public int getInteractionType() {
        return this.values.intValue(140011);
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        // Casts the Map stored under 140017 to String keys and Object values; the entries are not
        // checked here.
        return (Map<String, Object>)this.values.objectValue(140017, Map.class);
    }

    public MediationManager getMediationManager() {
        SparseArray<Object> javaValues = new SparseArray<Object>(2) ;
        javaValues.put(-99999987, 140116);
        javaValues.put(-99999985, Object.class);
        // Unlike the snapshot getters, this asks the invoker with call 140116 each time and wraps
        // the converted answer in a MediationManagerImpl.
        return new MediationManagerImpl(ObjectConverter.convert(invoker.apply(javaValues)));
    }

    public String getSource() {
        return this.values.stringValue(140008);
    }

    @Override
    public String getTitle() {
        return this.values.stringValue(140003);
    }

    @Override
    public NativeFeedImage getVideoCoverImage() {
        // The cover under 140001 is read as a Function and handed to ImageImpl directly, without
        // ObjectConverter.convert.
        return new ImageImpl(this.values.objectValue(140001, Function.class));
    }

    @Override
    public void loss(Double param0, String param1, String param2) {
        // Call 210102 with the price at key 0 and the two strings at keys 1 and 2 in parameter
        // order.
        SparseArray<Object> javaValues = new SparseArray<Object>(5) ;
        javaValues.put(-99999987, 210102);
        javaValues.put(-99999985, Void.class);
        javaValues.put(0, param0);
        javaValues.put(1, param1);
        javaValues.put(2, param2);
        invoker.apply(javaValues);
    }

    public void render() {
        SparseArray<Object> javaValues = new SparseArray<Object>(2) ;
        // Call 140110 carries only the two header keys.
        javaValues.put(-99999987, 140110);
        javaValues.put(-99999985, Void.class);
        invoker.apply(javaValues);
    }

    @Override
    public void setActivityForDownloadApp(Activity param0) {
        SparseArray<Object> javaValues = new SparseArray<Object>(3) ;
        // Call 140109 with the activity at key 0.
        javaValues.put(-99999987, 140109);
        javaValues.put(-99999985, Void.class);
        javaValues.put(0, param0);
        invoker.apply(javaValues);
    }

    public void setAdInteractionListener(AdInteractionListener param0) {
        SparseArray<Object> javaValues = new SparseArray<Object>(3) ;
        javaValues.put(-99999987, 210104);
        javaValues.put(-99999985, Void.class);
        // The listener is wrapped in AdInteractionListenerAdapter before sending, as are the
        // listeners in the other setters.
        javaValues.put(0, new AdInteractionListenerAdapter(param0));
        invoker.apply(javaValues);
    }

    public void setDislikeCallback(Activity param0, DislikeDialog.DislikeCallback param1) {
        SparseArray<Object> javaValues = new SparseArray<Object>(4) ;
        javaValues.put(-99999987, 140112);
        javaValues.put(-99999985, Void.class);
        javaValues.put(0, param0);
        // Call 140112: activity at key 0 and the wrapped callback at key 1.
        javaValues.put(1, new DislikeCallbackAdapter(param1));
        invoker.apply(javaValues);
    }

    public void setDislikeDialog(DislikeDialogSource param0) {
        SparseArray<Object> javaValues = new SparseArray<Object>(4) ;
        javaValues.put(-99999987, 140113);
        javaValues.put(-99999985, Void.class);
        javaValues.put(0, param0);
        throw new NullPointerException();
    }

    @Override
    public void setDownloadListener(AppDownloadListener param0) {
        SparseArray<Object> javaValues = new SparseArray<Object>(3) ;
        javaValues.put(-99999987, 140108);
        javaValues.put(-99999985, Void.class);
        // Call 140108 with the wrapped download listener at key 0.
        javaValues.put(0, new DownloadListenerAdapter(param0));
        invoker.apply(javaValues);
    }

    public void setEasyPlayWidgetListener(EasyPlayWidgetListener param0) {
        SparseArray<Object> javaValues = new SparseArray<Object>(4) ;
        javaValues.put(-99999987, 140119);
        javaValues.put(-99999985, Void.class);
        // Call 140119 with the wrapped listener at key 0.
        javaValues.put(0, new EasyPlayListenerAdapter(param0));
        invoker.apply(javaValues);
    }

    public void setExpressRenderListener(ExpressRenderListener param0) {
        SparseArray<Object> javaValues = new SparseArray<Object>(3) ;
        javaValues.put(-99999987, 140111);
        javaValues.put(-99999985, Void.class);
        // Call 140111 with the wrapped render listener at key 0.
        javaValues.put(0, new RenderListenerAdapter(param0));
        invoker.apply(javaValues);
    }

    public void setPrice(Double param0) {
        SparseArray<Object> javaValues = new SparseArray<Object>(3) ;
        javaValues.put(-99999987, 210103);
        javaValues.put(-99999985, Void.class);
        // Call 210103 with the price at key 0; win and loss use the neighbouring ids 210101 and
        // 210102.
        javaValues.put(0, param0);
        invoker.apply(javaValues);
    }

    public void showInteractionExpressAd(Activity param0) {
        SparseArray<Object> javaValues = new SparseArray<Object>(3) ;
        javaValues.put(-99999987, 140115);
        javaValues.put(-99999985, Void.class);
        // Call 140115 with the activity at key 0.
        javaValues.put(0, param0);
        invoker.apply(javaValues);
    }

    public void uploadDislikeEvent(String param0) {
        SparseArray<Object> javaValues = new SparseArray<Object>(3) ;
        javaValues.put(-99999987, 140118);
        javaValues.put(-99999985, Void.class);
        // Call 140118 with the string at key 0.
        javaValues.put(0, param0);
        invoker.apply(javaValues);
    }

    @Override
    public void win(Double param0) {
        SparseArray<Object> javaValues = new SparseArray<Object>(3) ;
        javaValues.put(-99999987, 210101);
        javaValues.put(-99999985, Void.class);
        // Call 210101 with the price at key 0, passed as the boxed Double, so a null price reaches
        // the invoker unchanged.
        javaValues.put(0, param0);
        invoker.apply(javaValues);
    }
}
