/*
 * Detail wrapper that opens the barcode scanner activity and gives it a fixed description.
 */
package com.selriria.library.detail;

import com.selriria.library.domain.DetailType;

public class Scanner extends Wrapper {
    public Scanner(DetailType detailType) {
    	super(detailType);
    	activityClass = com.selriria.library.activity.detail.Scanner.class;
        }
        
        @Override
        protected String getDescription() {
            return "Scan barcode to populate fields.";
        }
}
