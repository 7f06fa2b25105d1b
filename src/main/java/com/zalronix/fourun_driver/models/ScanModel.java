/*
 * Pairs an int id with an InputMethod value in memory, with no ORMLite or Gson annotations, filled
 * by constructor or setters.
 */
package com.zalronix.fourun_driver.models;

import com.zalronix.fourun_driver.enums.InputMethod;

public class ScanModel {

    private int id;

    private InputMethod inputMethod;

    public ScanModel(){

    }

    public ScanModel(int id, InputMethod inputMethod) {
        this.id = id;
        this.inputMethod = inputMethod;
    }

    public int getId(){
        return id;
    }

    public void setId(int id){
        this.id = id;
    }

    public InputMethod getInputMethod(){
        return inputMethod;
    }

    public void setInputMethod(InputMethod inputMethod){
        this.inputMethod = inputMethod;
    }
}
