// Stand-in for the host platform: how a shown form is placed.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, InContainer
}
