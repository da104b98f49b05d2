package com.selbevan.logging;

public class Outcome {

    public enum Status {
        Success, Failed
    }
}
