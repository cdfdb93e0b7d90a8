// Stand-in for the AMap location SDK's WifiPayload (com.amap.openapi), which no served AMap jar
// holds: a cell seen beside a Wi-Fi scan.
package com.amap.openapi;

public class WifiPayload extends CellPayload {
}
