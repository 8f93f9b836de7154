// Stand-in for the host report platform's class of this name.
package kd.bos.service;

public class TimeService {
}
