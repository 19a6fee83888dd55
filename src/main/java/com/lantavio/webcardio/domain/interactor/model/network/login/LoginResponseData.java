/*
 * Copies the fields of a network LoginResponse into final fields when constructed. The token and
 * result are private and have no getter here, so only this class can read them.
 */
package com.lantavio.webcardio.domain.interactor.model.network.login;

import com.lantavio.webcardion.network.api.model.login.LoginResponse;

public class LoginResponseData {

   public final long expireTime;
   public final String hospitalId;
   public final String staffId;
   private final String token;
   private final String result;
   public final String name;

    /**
     * Each getter is read once, so later changes to the response are not reflected here.
     */
    public LoginResponseData(LoginResponse response){
      this.expireTime = response.getExpire();
      this.hospitalId = response.getHospitalId();
      this.staffId = response.getStaffId();
      this.token = response.getToken();
      this.result = response.getResult();
      this.name = response.getName();
   }
}
