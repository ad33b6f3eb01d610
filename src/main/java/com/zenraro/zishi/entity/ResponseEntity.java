package com.zenraro.zishi.entity;

/**
 * The server's reply {"result": ..., "datalist": ...} as fastjson maps it; T is the type of
 * datalist. The callers read only datalist.
 */
public class ResponseEntity<T> {

    private T datalist;

    public T getDatalist() {
        return datalist;
    }

    public void setDatalist(T datalist) {
        this.datalist = datalist;
    }
}
