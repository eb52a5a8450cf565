package renlario.client.commmanager;

import android.content.Intent;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Represents a request data element; it also has state information about the
 * request
 * 
 */
public class Request {
    /** Request Action similar to the intent's action Type */
    public String          operation;

    /** URL Specified for Get/ Post Operations */
    public String          url;

    /** POST DATA for operations that require it */
    public Object          postData;

    /** Intent that was originally specified for executing with the request */
    public Intent          intent;

    /** Response Type */
    public int             action;

    /** Reuest Priority, relative to other requests */
    public int             priority;

    /** Response Identifier */
    public int             requestCode;

    /**
     * The original Request's Time Stamp
     */
    public Date            timestamp;

    /** Original Response Handler Associated with the Request */
    public IResponseHandler responseHandler;

    /** Represents the state of the current operation */
    public boolean         completed;

    /** Could indicate a Cancelled State */
    public boolean         cancelled;

    /** Operation Status Info */
    public boolean         success;

    /** Current Response Object */

    public Object          response;
    /** Error Related Messages */
    public String          errorMessage;

    public Request() {
        timestamp = Calendar.getInstance().getTime();
    }

    public boolean hasUrl() {
        return (this.url != null);
    }

    @Override
    public int hashCode() {
        return (hasUrl() ? this.url.hashCode() : 0);
        
    }

    @Override
    public boolean equals(Object otherRequest) {
        boolean rVal = false;
        
        if (otherRequest instanceof Request) {
            Request tmpRequest = (Request) otherRequest;
            if (this.postData == null) {
            	rVal = (hasUrl() == tmpRequest.hasUrl()) && Objects.equals(this.url, tmpRequest.url) && (tmpRequest.postData == null) && Objects.equals(this.intent, tmpRequest.intent) && (this.requestCode == tmpRequest.requestCode) && (this.completed == tmpRequest.completed) && (this.action == tmpRequest.action) && (this.priority == tmpRequest.priority) && Objects.equals(this.operation, tmpRequest.operation);
            } else {
            	rVal = (hasUrl() == tmpRequest.hasUrl()) && Objects.equals(this.url, tmpRequest.url) && this.postData.equals(tmpRequest.postData) && Objects.equals(this.intent, tmpRequest.intent) && (this.requestCode == tmpRequest.requestCode) && (this.completed == tmpRequest.completed) && (this.action == tmpRequest.action) && (this.priority == tmpRequest.priority) && Objects.equals(this.operation, tmpRequest.operation);
            }
        }
        return rVal;
    }

    @Override
    public String toString() {
    	String rVal = "[" + requestCode + "] : ";
    	if (this.hasUrl()) {
    		rVal += "Request (" + this.url + ")";
    	}
    	else {
    		return rVal + "Invalidated request";
    	}
    	return rVal + " completed : " + this.completed;
    }
}
