/*
 * Data object describing an app by display name, package name and category, each kept as a
 * Transport-marked field of an AutomaticObject.
 */
package com.belmeza.pstobjects;

import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.Transport;

import org.bson.types.ObjectId;

public class PSTAppItem extends AutomaticObject {
    
    public PSTAppItem() { 
    }
    public PSTAppItem(ObjectId TheID) {
        super(TheID);
    }
    @Transport
    protected String Category ;
    /**
     * The app name has no field of its own and is stored in the inherited Name field.
     */
    public String getAppName(){
    	return this.Name;
    }
    public void setAppName(String NewName){
    	this.Name = NewName;
    }
    @Transport
    protected String PackageName ; 
    public String getAppPackageName(){
    	return this.PackageName;
    }
    public void setAppPackageName(String AppPackageName){
    	this.PackageName = AppPackageName ; 
    }
    public String getCategory() {
		return Category;
	}
	public void setCategory(String category) {
		Category = category;
	}
}
