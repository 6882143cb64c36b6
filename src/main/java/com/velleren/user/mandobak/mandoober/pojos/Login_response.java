package com.velleren.user.mandobak.mandoober.pojos;

/**
 * Driver side of the customer's Login_response.
 */
public class Login_response extends com.velleren.user.mandobak.beans.Login_response {
}
