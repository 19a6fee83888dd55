package com.lantavio.webcardio.domain.interactor.model;

/**
 * Patient values sent with the device registration. Every field is public and mutable.
 */
public class PatientInfo {

    public String hospitalRecordId;

    public int age;

    public int height;

    public int weight;

    public String sex;

    public String patientPhone;

    public String alternatePatientPhone;

    public String doctorEmail;

    public String doctorName;
}
