/*
 * HttpSession whose back-end host and cookies are mirrored into persistent in-app-purchase data
 * (mData), alongside user, device and host details. The setBackEndHost and setCookies overrides
 * write through to that store. The data-only constructor restores host and cookies from it by
 * calling the parent setters directly, so nothing is written back. When
 * LoginAndAssociation.sOverrideOdsHost is present, it replaces any back-end host passed to
 * setBackEndHost or setPndInfo.
 */
package com.obsatro.mydrive.tomtomservices.tasks.request.be;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.connections.connection.http.HttpSession;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.UserState;
import com.obsatro.mydrive.tomtomservices.datamodel.persistence.InAppPurchasePersistentDataImpl;
import com.obsatro.mydrive.tomtomservices.datamodel.persistence.InAppPurchasePesistentDataGetter;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

public class BackEndSession extends HttpSession {
    
	/**
	 * Persistent backing store; every setter in this class except the parent-only paths writes
	 * here.
	 */
	private final InAppPurchasePersistentDataImpl mData;

    /**
     * Set only by the two Context constructors; it stays null when the session is built from a
     * data object alone.
     */
    private Context mContext;

    /**
     * Create the BackEndSession and read the storage containing previous
     * persist values as masterDeviceId etc.
     */
    public BackEndSession(Context context, List<HttpCookie> cookies, String host, String masterDeviceId) {
        super(cookies, host);
        Preconditions.checkArgument(masterDeviceId != null, "Muid cannot be null");
        
        mData = InAppPurchasePesistentDataGetter.getWriter(context);
        mContext = context;
    }
    
    /**
     * The stored csl host is applied only if present. Using super.setBackEndHost skips the
     * override, so neither the override host nor a write back to mData happens during restore.
     */
    public BackEndSession(InAppPurchasePersistentDataImpl data) {
        mData = data;
        
        if(mData.getCsl().isPresent()) {
        	super.setBackEndHost(mData.getCsl().get());
        }
        
        super.setCookieByStrings(mData.getCookies());
    }
    
    public BackEndSession(Context context) {
        this(InAppPurchasePesistentDataGetter.getWriter(context));
        // Assigned after this(...) because the delegating call must come first.
        mContext = context;
    }

    public void setUserState(UserState userState) {
        mData.setUserState(userState);
    }
    
    public void setUserEmail(String userEmail) {
    	mData.setEmail(userEmail);
    }
    
    public String getUserEmail() {
    	return mData.getUserEmail().orNull();
    }
    
    public void clear() {
    	// These calls go through the overrides, so the empty cookie list and empty host are also
    	// written to mData before mData.clear() runs.
    	this.setCookies(new ArrayList<HttpCookie>(0));
    	this.setBackEndHost("");
    	mData.clear();
    }
    
    @Override
	public String getHost() {
    	PreferenceManager.getDefaultSharedPreferences(mContext);
        return super.getHost();
    }
    
    public String getDeviceType() {
        // Returns an empty string, not null, when no device type is stored.
        return mData.getDeviceType().isPresent() ? mData.getDeviceType().get() : "";
    }

    public String getHome2Host() {
        return mData.getHome2Host().orNull();
    }

    @Override
    public void setBackEndHost(String backEndHost) {
        // The override host wins when present. The value persisted is read back through getHost,
        // so storage matches whatever the parent now holds.
        super.setBackEndHost(LoginAndAssociation.sOverrideOdsHost.isPresent()?LoginAndAssociation.sOverrideOdsHost.get():backEndHost);
        
        mData.setCsl(getHost());
    }
    
    @Override
    public void setCookies(List<HttpCookie> cookies) {
    	// A null list is ignored: neither the session nor the store changes.
    	if(cookies != null) {
    		super.setCookies(cookies);
    		// Persists getCookies(), meaning what the parent holds after setting, rather than the
    		// argument itself.
    		mData.setCookies(getCookies());
    	}
    }

    public void setServicesEnabled(boolean enabled) {
        mData.setServicesEnabled(enabled);
    }

    public boolean isServicesEnabled() {
    	// Returns false when no value has been stored.
    	return mData.isServicesEnabled().isPresent() ? mData.isServicesEnabled().get() : false;
    }

    public void setPndInfo(String masterDeviceId, String masterDeviceName, String cslHost, String home2Host, String shopHost, String softwareVersion) {
        // The override replaces only the csl host. All three hosts then get a trailing slash, so
        // "abc" becomes "abc/".
        cslHost = fixUrlPath(LoginAndAssociation.sOverrideOdsHost.isPresent()?LoginAndAssociation.sOverrideOdsHost.get():cslHost);
        home2Host = fixUrlPath(home2Host);
        shopHost = fixUrlPath(shopHost);
    	
    	// Calling super avoids the override's setCsl write; the host reaches storage through
    	// setPndInfo's cslHost argument instead.
    	super.setBackEndHost(cslHost);
    	
    	// masterDeviceId, masterDeviceName and softwareVersion must be non-null because trim is
    	// called on them.
    	mData.setPndInfo(masterDeviceId.trim(), masterDeviceName.trim(), cslHost, home2Host, shopHost, softwareVersion.trim());
    }
 
    /**
     * A null URL stays null. Otherwise the URL is trimmed and a '/' is appended if missing,
     * because request tasks append paths such as "mobile/user" directly after the host. A blank
     * string is not accepted: after trimming, charAt(-1) throws StringIndexOutOfBoundsException.
     */
    private String fixUrlPath(String url) {
    	String returnValue;
        
        if (url == null) {
        	returnValue = null;
        } else {
            String cslHostCopy = url.trim();
            if (cslHostCopy.charAt(cslHostCopy.length() - 1) != '/') {
                cslHostCopy = cslHostCopy + '/';
            }
            
        	returnValue = cslHostCopy;
        }
        
        return returnValue;
    }
}
