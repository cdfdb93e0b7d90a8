// Stand-in for the AMap location SDK's LteCellPayload (com.amap.openapi), which no served AMap jar
// holds: an LTE cell, lac its tracking area code.
package com.amap.openapi;

public class LteCellPayload extends CellPayload {
}
