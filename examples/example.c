/*
 * The program behind example-c.trace.xml: a list of three nodes; the middle
 * one is unlinked and leaks, the first one is freed.
 */
#include <stdlib.h>

struct node {
    int value;
    struct node *next;
};

struct node *push(struct node *head, int value)
{
    struct node *n = malloc(sizeof *n);
    n->value = value;
    n->next = head;
    return n;
}

int main(void)
{
    struct node *top;
    struct node *list = NULL;
    list = push(list, 1);
    list = push(list, 2);
    list = push(list, 3);
    list->next = list->next->next;
    top = list;
    list = list->next;
    free(top);
    return 0;
}
