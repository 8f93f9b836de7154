// Stand-in for the host report platform's class of this name.
package kd.bos.servicehelper.user;

public class UserService {
}
