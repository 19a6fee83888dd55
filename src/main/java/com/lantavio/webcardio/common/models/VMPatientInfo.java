package com.lantavio.webcardio.common.models;

/**
 * POJO to map the patient info base on the viewer software
 */
public class VMPatientInfo {
    public final String hospitalRecordNumber;
    public final int age;
    public final int height;
    public final int weight;
    /**
     * Fixed at 3 for every instance; toString reports it alongside the constructor values.
     */
    private final int procedureDuration = 3;
    private final int sentinel = -1;
    public String procedureName;
    public String referringPhysician;
    public String location;
    public String notes;
    public String patientName;
    public Gender sex;

    /**
     * Constructor
     * @param hospitalRecordNumber Record number of patient
     * @param name Name of patient
     * @param age Age of patient
     * @param height Height in cms
     * @param weight Weight in kgs
     * @param sex Gender of patient
     */
    public VMPatientInfo(String hospitalRecordNumber, String name, int age, int height, int weight, Gender sex) {
        // Record number and the three measures are final and set only here; other fields may
        // change later.
        this.hospitalRecordNumber = hospitalRecordNumber;
        this.age = age;
        this.height = height;
        this.weight = weight;
        this.patientName = name;
        this.sex = sex;
    }

    @Override
    public String toString() {
        // Lists record number, age, height, weight, duration and sex only; name, procedure,
        // physician, location and notes are left out.
        return "VMPatientInfo{"  + "hospitalRecordNumber='" + hospitalRecordNumber + '\'' +
                ", age=" + age +
                ", height=" + height +
                ", weight=" + weight +
                ", procedureDuration=" + procedureDuration +
                ", sex=" + sex +
                '}';
    }

    /**
     * Gender dictionary
     */
    public enum Gender {
        M,
        F
    }
}
