// Stand-in for the host platform: languages of resource texts.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
