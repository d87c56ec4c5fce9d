package com.zalrebex.zangj.core.events;

/** States of the account's registration with the server. */
public enum RegistrationEventType {
    REGISTRATION_INPROGRESS,
    REGISTRATION_OK,
    REGISTRATION_NOK,
    UNREGISTRATION_INPROGRESS,
    UNREGISTRATION_OK,
    UNREGISTRATION_NOK,
    CONNECTION_NOK
}
