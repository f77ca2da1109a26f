package com.obsatro.mydrive.authentication.network.api;

import com.obsatro.mydrive.authentication.network.model.CreateAccount;
import com.obsatro.mydrive.authentication.network.model.TTResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Defines a RESTful api to use Retrofit with, using RxJava Observables to deserialize the response.
 */
public interface BuenosAiresAPI {

    /**
     * Sends a versioned create-user Content-Type and expects a JSON body, parsed into TTResponse.
     */
    @Headers( {
            "Content-Type: application/tomtom.user.createuser.v1+json",
            "Accept: application/json"
    })
    @POST("mobile/user/account?systemID=MyDriveApp_Android")
    public Observable<TTResponse> createUserAccount(@Body CreateAccount registration);

}
