// Stand-in for the platform's page cache, which the platform hands to a page's plug-in.
package kd.bos.form;

public interface IPageCache {

    void remove(String key);
}
