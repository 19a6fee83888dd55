/*
 * Declares five empty non-static inner classes; none of them defines a constant.
 */
package com.lantavio.webcardio.utils;

public class Constants
{

    public class FragmentTag
    {
    }

    public class IntentAction
    {
    }

    public class RequestCode
    {
    }

    public class ResultCode
    {
    }

    public class PhoneAuthState
    {
    }
}
