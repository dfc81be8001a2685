// Stand-in for the photo picker library's SelectModel: picker mode, one picture or several.
package com.lidong.photopicker;

public enum SelectModel {
    SINGLE, MULTI
}
