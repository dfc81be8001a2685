// Stand-in for the photo picker library's SelectModel: picker mode; the app asks for several pictures.
package com.lidong.photopicker;

public enum SelectModel {
    MULTI
}
