package com.lorroza.ui;

/**
 * LorroZa 启动入口，委托给 MainApp
 */
public class Launcher {
    public static void main(String[] args) {
        MainApp.main(args);
    }
}
