// Stand-in for firebase-auth (not served): signs in when the code matches the one sent for the id.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        // Checked against codes held in memory, not by Firebase's servers; each code succeeds
        // once.
        String sentCode = PhoneAuthProvider.sentCode(credential.verificationId);
        if (sentCode == null || !sentCode.equals(credential.getSmsCode())) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        PhoneAuthProvider.codeUsed(credential.verificationId);
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }
}
