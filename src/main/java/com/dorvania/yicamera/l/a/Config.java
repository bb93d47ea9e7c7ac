/*
 * Chains the no-argument and one-argument constructors into the two-argument one, whose body is
 * empty.
 */
package com.dorvania.yicamera.l.a;

public class Config {

    public Config(){
        
        this(false);
    }

    public Config(boolean b){
        
        this(b, 0);
    }

    public Config(boolean b, int i){}
}
