/*
 * Parent role of a person, adding only the role name "家长" returned by getRoleName.
 */
package com.belmeza.pstobjects;

import org.bson.types.ObjectId;

public class PSTParent extends PSTPerson {

    public PSTParent() {
    }

    public PSTParent(ObjectId TheID) {
        super(TheID);
    }
    
    @Override
    public String getRoleName(){
    	return "家长";
    }
}
