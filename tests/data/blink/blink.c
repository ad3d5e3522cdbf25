#include <8051.h>

unsigned char counter;

void delay(void)
{
	counter++;
}

void main(void)
{
	P1 = 0xFF;
	while (1) {
		delay();
		P1 = counter;
	}
}
